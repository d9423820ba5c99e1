/*
 * Writes health data from a Flutter method call into Google Fit and answers the call through its
 * MethodChannel.Result. setData routes each WriteRequest by data format. History writes turn every
 * value into one point of a single DataSet sent through the History client. Session writes build a
 * Session whose name, identifier, description, times and activity come from the first and last
 * values, and attach sleep-segment data or up to five activity data sets through the Sessions
 * client. Builders catch their own exceptions and return null or empty results, which the entry
 * points then report as errors.
 */
package com.dorriro.connected_apps_flutter_plugin.google_fit

import android.app.Activity
import android.util.Log
import com.dorriro.connected_apps_flutter_plugin.RESULT_OK
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.fitness.Fitness
import com.google.android.gms.fitness.FitnessOptions
import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.DataSet
import com.google.android.gms.fitness.data.DataSource
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.data.Field
import com.google.android.gms.fitness.data.HealthDataTypes
import com.google.android.gms.fitness.data.HealthFields
import com.google.android.gms.fitness.data.Session
import com.google.android.gms.fitness.request.SessionInsertRequest
import com.google.gson.Gson
import com.google.gson.JsonObject
import io.flutter.plugin.common.MethodChannel
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Holds no instance state; the only shared state is in the companion, so one instance can serve
 * any number of requests.
 */
class GoogleFitDataWriter {

    companion object {
        private const val TAG = "GoogleFitDataWriter"

        /**
         * Shared pattern for session names and descriptions, with English month names in the JVM
         * default time zone. format receives a Long of milliseconds, which DateFormat accepts as a
         * Number.
         */
        private val simpleDateFormat: SimpleDateFormat =
            SimpleDateFormat("dd MMMM yyyy, HH:mm:ss", Locale.ENGLISH)

        /**
         * Fallback from the start and end time helpers when reading the first or last value
         * throws, for example on an empty value list.
         */
        private const val TIME_UNDEFINED: Long = 0

        /**
         * The generic label is used for types other than sleep and activity segments, the sleep
         * label for sleep segments, and the activity label when no activity title can be derived.
         */
        private const val DEFAULT_LABEL_SESSION = "Session"
        private const val DEFAULT_LABEL_SLEEP = "sleep"
        private const val DEFAULT_LABEL_ACTIVITY = "other"
    }

    /**
     * Entry point. An undefined format is answered at once; otherwise the chosen writer replies,
     * possibly later from a Google Play services task listener.
     */
    fun setData(activity: Activity, request: WriteRequest, result: MethodChannel.Result) {
        when(GoogleFitDataUtils.getDataFormat(request.dataType)) {
            DataFormat.History -> setHistoricalData(activity, request, result)
            DataFormat.Session -> setSessionData(activity, request, result)
            DataFormat.Undefined -> result.error(TAG, "Data format is undefined", null)
        }
    }

    private fun setHistoricalData(
        activity: Activity,
        request: WriteRequest,
        result: MethodChannel.Result
    ) {
        // The builder returns a DataSet that may be empty. An empty set means no value had a
        // supported runtime type, and it is reported as an error before any account lookup.
        val dataSet = createHistoricalRequestData(activity, request)
        if (dataSet == null || dataSet.isEmpty) {
            Log.e(TAG, "setHistoricalData: RETURN, dataSet == $dataSet")
            result.error(TAG, "Writing historical data is failed: request is not created", null)
            return
        }

        // Write access is requested only for the built set's type, which equals request.dataType
        // because the data source was created with it.
        val fitnessOptions = FitnessOptions.builder()
            .addDataType(dataSet.dataType, FitnessOptions.ACCESS_WRITE)
            .build()

        // A null account ends the call with an error before the History client is reached.
        val gsa = GoogleSignIn.getAccountForExtension(activity, fitnessOptions)
        if (gsa == null) {
            Log.e(TAG, "setHistoricalData: ERROR Google Account is undefined")
            result.error(TAG, "Google Account is undefined", null)
            return
        }

        // insertData runs asynchronously, and the Flutter result is completed from whichever
        // listener fires; on failure the exception message is passed back.
        Fitness.getHistoryClient(activity, gsa).insertData(dataSet)
            .addOnSuccessListener { result.success(RESULT_OK) }
            .addOnFailureListener { e -> result.error(TAG, "Writing historical data is failed: ${e.message}", null) }
    }

    /**
     * Creates one raw data source owned by the host app's package. Each request value becomes one
     * point over [startTime, endTime] in GoogleFitFacade.TIME_UNIT, and how the value is stored
     * depends on its runtime type.
     */
    private fun createHistoricalRequestData(
        activity: Activity,
        request: WriteRequest
    ): DataSet {
        Log.d(TAG, "createHistoricalRequestData: request = $request")
        val dataSource = DataSource.Builder()
            .setAppPackageName(activity.applicationContext.packageName)
            .setDataType(request.dataType)
            .setType(DataSource.TYPE_RAW)
            .build()

        val dataPoints: MutableList<DataPoint> = mutableListOf()

        request.values.forEach { dataItem ->
            val dataPointBuilder = DataPoint.builder(dataSource)
                .setTimeInterval(
                    dataItem.startTime, dataItem.endTime, GoogleFitFacade.TIME_UNIT
                )
            // Int and Float go into the point's int or float values. Long is narrowed to Int
            // first, so values outside the Int range wrap. Any other type, including null, is
            // skipped: return@forEach ends only this lambda call and moves on to the next value.
            when (dataItem.value) {
                is Int -> dataPointBuilder.setIntValues(dataItem.value)
                is Long -> dataPointBuilder.setIntValues(dataItem.value.toInt())
                is Float -> dataPointBuilder.setFloatValues(dataItem.value)
                is Double -> {
                    // Body temperature and oxygen saturation doubles are written field by field,
                    // each with one fixed companion field. Every other type takes the double as a
                    // single float value.
                    when {
                        request.dataType == HealthDataTypes.TYPE_BODY_TEMPERATURE -> {
                            dataPointBuilder.setField(
                                HealthFields.FIELD_BODY_TEMPERATURE,
                                dataItem.value.toFloat()
                            )
                            // The measurement location is a constant and is not taken from the
                            // request.
                            dataPointBuilder.setField(
                                HealthFields.FIELD_BODY_TEMPERATURE_MEASUREMENT_LOCATION,
                                9
                            )
                        }
                        request.dataType == HealthDataTypes.TYPE_OXYGEN_SATURATION -> {
                            dataPointBuilder.setField(
                                HealthFields.FIELD_OXYGEN_SATURATION,
                                dataItem.value.toFloat()
                            )
                            // The supplemental oxygen flow rate is always written as 0.
                            dataPointBuilder.setField(
                                HealthFields.FIELD_SUPPLEMENTAL_OXYGEN_FLOW_RATE,
                                0f
                            )
                        }
                        else -> dataPointBuilder.setFloatValues(dataItem.value.toFloat())
                    }
                }
                else -> return@forEach
            }
            dataPoints.add(dataPointBuilder.build())
        }

        // Points are added in the order of request.values. An empty list yields an empty set,
        // which setHistoricalData rejects.
        val dataSetBuilder = DataSet.builder(dataSource)
        dataPoints.forEach { dataPoint ->
            dataSetBuilder.add(dataPoint)
        }
        Log.d(TAG, "createHistoricalRequestData: dataPoints = $dataPoints")
        return dataSetBuilder.build()
    }

    /**
     * Data sets are built first so an empty result fails before any other work. The session
     * metadata is then derived from request.values, and only then are the account and client
     * resolved. The outer catch turns any synchronous failure into an error reply.
     */
    private fun setSessionData(activity: Activity, request: WriteRequest, result: MethodChannel.Result) {
        try {
            val dataSetList = createSessionRequestData(activity, request)

            if (dataSetList.isEmpty()) {
                result.error(TAG, "session saving is failed", null)
                return
            }

            // Sleep-session write access is requested alongside the request's own type, whichever
            // kind of session is being written.
            val fitnessOptions = FitnessOptions.builder()
                .accessSleepSessions(FitnessOptions.ACCESS_WRITE)
                .addDataType(request.dataType, FitnessOptions.ACCESS_WRITE)
                .build()

            // Every metadata helper reads the first or last value. Because
            // createSessionRequestData has already rejected an empty value list, none of them
            // falls back to TIME_UNDEFINED here. Example: label "sleep", first start 5000 and last
            // end 9000 give identifier "sleep_5000", start 5000 and end 9000.
            val session = Session.Builder()
                .setName(createSessionName(request))
                .setIdentifier(createSessionIdentifier(request))
                .setDescription(createSessionDescription(request))
                .setStartTime(createSessionStartTime(request), GoogleFitFacade.TIME_UNIT)
                .setEndTime(createSessionEndTime(request), GoogleFitFacade.TIME_UNIT)
                .setActivity(getSessionActivity(request))
                .build()

            // Build a session insert request
            val insertRequest = SessionInsertRequest.Builder()
                .setSession(session)
                .apply {
                    // Every data set built for the session is attached to the same request, so the
                    // session and its samples are inserted together.
                    dataSetList.forEach {
                        addDataSet(it)
                    }
                }
                .build()

            // Insert the session and its associated data into the Google Fit store
            val account = GoogleSignIn.getAccountForExtension(activity, fitnessOptions)
            // Unlike the history path, the failure listener does not pass e.message back; the
            // caller only receives a fixed message.
            val client = Fitness.getSessionsClient(activity, account)
            client.insertSession(insertRequest)
                .addOnSuccessListener {
                    // At this point, the session has been inserted and can be read.
                    result.success(RESULT_OK)
                }
                .addOnFailureListener { e ->
                    // At this point, the session has not been inserted.
                    result.error(TAG, "There was a problem inserting the session", null)
                }
        } catch (e: Exception) {
            Log.e(TAG, "setSessionData: Exception = $e")
            result.error(TAG, "session saving is failed", null)
        }
    }

    /**
     * The session's activity string is the same text as its label: "sleep" for sleep, the activity
     * name for activity segments, and "Session" otherwise.
     */
    private fun getSessionActivity(request: WriteRequest): String {
        return createSessionLabel(request)
    }

    /**
     * Returns the session's data sets, or an empty list and never null. An empty value list, an
     * unsupported data type or any exception each give an empty list, which setSessionData reports
     * as a failed save.
     */
    private fun createSessionRequestData(
        activity: Activity, request: WriteRequest
    ): List<DataSet> {
        val dataSetList: List<DataSet>
        try {
            if (request.values.isEmpty()) {
                Log.i(TAG, "createSessionRequestData: RETURN NULL, values is empty")
                return mutableListOf()
            }

            dataSetList = when (request.dataType) {
                DataType.TYPE_SLEEP_SEGMENT -> createSleepSessionRequestData(activity, request)
                DataType.TYPE_ACTIVITY_SEGMENT -> createActivitySessionRequestData(activity, request)
                else -> {
                    Log.i(
                        TAG,
                        "createSessionRequestData: RETURN NULL, dataType undefined, request.type.dataType = ${request.dataType}"
                    )
                    mutableListOf()
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "createSessionRequestData: Exception = $e")
            return mutableListOf()
        }
        return dataSetList
    }

    /**
     * Builds a single sleep-segment set from all values. Values that fail to convert are dropped
     * one at a time, and an empty list is returned only when none of them survive.
     */
    private fun createSleepSessionRequestData(
        activity: Activity, request: WriteRequest
    ): List<DataSet> {
        val dataSetList: List<DataSet>
        try {
            val dataSource = DataSource.Builder()
                .setType(DataSource.TYPE_RAW)
                .setDataType(DataType.TYPE_SLEEP_SEGMENT)
                .setAppPackageName(activity.applicationContext.packageName)
                .build()

            val dataPoints = mutableListOf<DataPoint>()
            // createSleepDataPoint returns null for a value that is not an Int or that fails to
            // map, so that value is left out.
            request.values.forEach { sleep ->
                createSleepDataPoint(dataSource, sleep)?.let {
                    dataPoints.add(it)
                }
            }

            if (dataPoints.isEmpty()) {
                Log.e(
                    TAG,
                    "createSleepSessionRequestData: RETURN NULL, dataPoints is empty"
                )
                return mutableListOf()
            }

            val dataSet =
                DataSet.builder(dataSource).addAll(dataPoints).build()
            dataSetList = listOf(dataSet)
        } catch (e: Exception) {
            Log.e(TAG, "createSleepSessionRequestData: Exception = $e")
            return mutableListOf()
        }
        return dataSetList
    }

    /**
     * Builds up to five sets from the same values, in this order: activity segment, steps,
     * calories, distance and location. A builder returns null when it produced no points, so a
     * session can carry any subset. If all five are null, the list is empty and the save fails.
     */
    private fun createActivitySessionRequestData(
        activity: Activity, request: WriteRequest
    ): ArrayList<DataSet> {
        val dataSetList: ArrayList<DataSet>
        try {
            dataSetList = arrayListOf()

            createActivitySessionRequestDataType(activity, request)?.let {
                dataSetList.add(
                    it
                )
            }
            createActivitySessionRequestDataSteps(activity, request)?.let {
                dataSetList.add(
                    it
                )
            }
            createActivitySessionRequestDataCalories(activity, request)?.let {
                dataSetList.add(
                    it
                )
            }
            createActivitySessionRequestDataDistance(activity, request)?.let {
                dataSetList.add(
                    it
                )
            }
            createActivitySessionRequestDataLocation(activity, request)?.let {
                dataSetList.add(
                    it
                )
            }

        } catch (e: Exception) {
            Log.e(TAG, "createActivitySessionRequestData: Exception = $e")
            return arrayListOf()
        }
        return dataSetList
    }

    /**
     * Produces one activity-segment point per value, holding the parsed activity code over that
     * value's interval. Values whose JSON cannot be parsed are dropped.
     */
    private fun createActivitySessionRequestDataType(
        activity: Activity, request: WriteRequest
    ): DataSet? {
        val dataSet: DataSet
        try {
            val dataSource = DataSource.Builder()
                .setType(DataSource.TYPE_RAW)
                .setDataType(DataType.TYPE_ACTIVITY_SEGMENT)
                .setAppPackageName(activity.applicationContext.packageName)
                .build()

            val dataPoints = arrayListOf<DataPoint>()
            request.values.forEach { activityData ->
                createActivityDataPointType(dataSource, activityData)?.let {
                    dataPoints.add(it)
                }
            }

            dataSet = createDataSet(dataSource, dataPoints) ?: return null

        } catch (e: Exception) {
            Log.e(TAG, "createActivitySessionRequestDataType: Exception = $e")
            return null
        }
        return dataSet
    }

    /**
     * Produces one distance point per value, from ActivityData.distance converted to float.
     */
    private fun createActivitySessionRequestDataDistance(
        activity: Activity, request: WriteRequest
    ): DataSet? {
        val dataSet: DataSet
        try {
            val dataSource = DataSource.Builder()
                .setType(DataSource.TYPE_RAW)
                .setDataType(DataType.TYPE_DISTANCE_DELTA)
                .setAppPackageName(activity.applicationContext.packageName)
                .build()

            val dataPoints = arrayListOf<DataPoint>()
            request.values.forEach { activityData ->
                createActivityDataPointDistance(dataSource, activityData)?.let {
                    dataPoints.add(it)
                }
            }

            dataSet = createDataSet(dataSource, dataPoints) ?: return null

        } catch (e: Exception) {
            Log.e(TAG, "createActivitySessionRequestDataDistance: Exception = $e")
            return null
        }
        return dataSet
    }

    /**
     * Produces one step-count point per value, from ActivityData.steps.
     */
    private fun createActivitySessionRequestDataSteps(
        activity: Activity, request: WriteRequest
    ): DataSet? {
        val dataSet: DataSet
        try {
            val dataSource = DataSource.Builder()
                .setType(DataSource.TYPE_RAW)
                .setDataType(DataType.TYPE_STEP_COUNT_DELTA)
                .setAppPackageName(activity.applicationContext.packageName)
                .build()

            val dataPoints = arrayListOf<DataPoint>()
            request.values.forEach { activityData ->
                createActivityDataPointSteps(dataSource, activityData)?.let {
                    dataPoints.add(it)
                }
            }

            dataSet = createDataSet(dataSource, dataPoints) ?: return null

        } catch (e: Exception) {
            Log.e(TAG, "createActivitySessionRequestDataSteps: Exception = $e")
            return null
        }
        return dataSet
    }

    /**
     * Produces one calories point per value, from ActivityData.calories converted to float.
     */
    private fun createActivitySessionRequestDataCalories(
        activity: Activity, request: WriteRequest
    ): DataSet? {
        val dataSet: DataSet
        try {
            val dataSource = DataSource.Builder()
                .setType(DataSource.TYPE_RAW)
                .setDataType(DataType.TYPE_CALORIES_EXPENDED)
                .setAppPackageName(activity.applicationContext.packageName)
                .build()

            val dataPoints = arrayListOf<DataPoint>()
            request.values.forEach { activityData ->
                createActivityDataPointCalories(dataSource, activityData)?.let {
                    dataPoints.add(it)
                }
            }

            dataSet = createDataSet(dataSource, dataPoints) ?: return null

        } catch (e: Exception) {
            Log.e(TAG, "createActivitySessionRequestDataCalories: Exception = $e")
            return null
        }
        return dataSet
    }

    /**
     * Gathers the route points of every value into one location-sample set. Unlike the other
     * builders, an exception while parsing any one value escapes createActivityDataPointLocation
     * and lands in this catch. The whole location set is then dropped, not just that value.
     */
    private fun createActivitySessionRequestDataLocation(
        activity: Activity, request: WriteRequest
    ): DataSet? {
        val dataSet: DataSet
        try {
            val dataSource = DataSource.Builder()
                .setType(DataSource.TYPE_RAW)
                .setDataType(DataType.TYPE_LOCATION_SAMPLE)
                .setAppPackageName(activity.applicationContext.packageName)
                .build()

            val dataPoints = arrayListOf<DataPoint>()
            request.values.forEach { activityData ->
                val points = createActivityDataPointLocation(dataSource, activityData)
                if (points.isNotEmpty()) {
                    dataPoints.addAll(points)
                }
            }

            dataSet = createDataSet(dataSource, dataPoints) ?: return null

        } catch (e: Exception) {
            Log.e(TAG, "createActivitySessionRequestDataCalories: Exception = $e")
            return null
        }
        return dataSet
    }

    /**
     * Returns null for an empty point list so callers can skip the set. It also returns null,
     * after logging, if the builder throws.
     */
    private fun createDataSet(dataSource: DataSource, dataPoints: ArrayList<DataPoint>): DataSet? {
        var dataSet: DataSet? = null
        try {
            if (dataPoints.isEmpty()) {
                Log.e(
                    TAG,
                    "createDataSet: RETURN NULL, dataPoints is empty, dataSource = $dataSource"
                )
                return null
            }
            dataSet = DataSet.builder(dataSource).addAll(dataPoints).build()
        } catch (e: Exception) {
            Log.e(TAG, "createDataSet: Exception = $e")
        }
        return dataSet
    }

    /**
     * The label, a space, then the start time formatted with the shared pattern.
     */
    private fun createSessionName(request: WriteRequest): String {
        return "${createSessionLabel(request)} ${
            timestampToDateTime(
                createSessionStartTime(request)
            )
        }"
    }

    /**
     * The label and the raw start timestamp, joined by an underscore. Two sessions with the same
     * label and the same first start time get the same identifier.
     */
    private fun createSessionIdentifier(request: WriteRequest): String {
        return "${createSessionLabel(request)}_${createSessionStartTime(request)}"
    }

    /**
     * The label, then the formatted start and end joined by " - ". The end includes any one-unit
     * extension added by createSessionEndTime.
     */
    private fun createSessionDescription(request: WriteRequest): String {
        val label = createSessionLabel(request)
        val start = createSessionStartTime(request)
        val end = createSessionEndTime(request)
        return "$label: ${timestampToDateTime(start)} - ${timestampToDateTime(end)}"
    }

    /**
     * The session start is the first value's start; the values are not sorted. On an empty list
     * first() throws, and the catch maps that to TIME_UNDEFINED.
     */
    private fun createSessionStartTime(request: WriteRequest): Long {
        try {
            return request.values.first().startTime
        } catch (e: Exception) {
            Log.e(TAG, "createSessionStartTime: Exception = $e")
        }
        return TIME_UNDEFINED
    }

    /**
     * The session end is the last value's end. When the first start equals the last end, the
     * session would have zero length, so the end moves one unit later: start 5000 and end 5000
     * give 5001. An empty list throws in first() and yields TIME_UNDEFINED.
     */
    private fun createSessionEndTime(request: WriteRequest): Long {
        try {
            if (request.values.first().startTime == request.values.last().endTime) {
                return request.values.last().endTime + 1
            }
            return request.values.last().endTime
        } catch (e: Exception) {
            Log.e(TAG, "createSessionEndTime: Exception = $e")
        }
        return TIME_UNDEFINED
    }

    /**
     * Picks the label by data type. If deriving the activity title throws, the catch keeps the
     * default label.
     */
    private fun createSessionLabel(request: WriteRequest): String {
        var label = DEFAULT_LABEL_SESSION
        try {
            when (request.dataType) {
                DataType.TYPE_SLEEP_SEGMENT -> label = DEFAULT_LABEL_SLEEP
                DataType.TYPE_ACTIVITY_SEGMENT -> label = createActivitySessionLabel(request)
            }
        } catch (ignore: Exception) {
        }
        return label
    }

    /**
     * Formats in the JVM default time zone.
     */
    private fun timestampToDateTime(timestampMillisecond: Long): String {
        return simpleDateFormat.format(timestampMillisecond)
    }

    /**
     * The value must be an Int sleep type from the plugin, which GoogleFitDataUtils maps to the
     * Google Fit sleep segment type. A non-Int value throws ClassCastException, which is logged
     * and returned as null.
     */
    private fun createSleepDataPoint(dataSource: DataSource, sleepItem: WriteData<Any>): DataPoint? {
        val dataPoint: DataPoint
        try {
            val sleepType = GoogleFitDataUtils.mapPluginSleepTypeToGoogleFit(sleepItem.value as Int)
            dataPoint = DataPoint.builder(dataSource)
                .setTimeInterval(
                    sleepItem.startTime,
                    sleepItem.endTime,
                    GoogleFitFacade.TIME_UNIT
                )
                .setField(
                    Field.FIELD_SLEEP_SEGMENT_TYPE,
                    sleepType
                )
                .build()
        } catch (e: Exception) {
            Log.e(TAG, "createSleepDataPoint: Exception = $e")
            return null
        }
        return dataPoint
    }

    /**
     * Each value must be a Gson JsonObject. It is serialised back to a string and parsed into
     * ActivityData, and any other value type throws and gives null. The same parsing is repeated
     * by each point builder for the same value.
     */
    private fun createActivityDataPointType(dataSource: DataSource, dataItem: WriteData<Any>): DataPoint? {
        val dataPoint: DataPoint
        try {
            val gson = Gson()
            val activityData =
                gson.fromJson((dataItem.value as JsonObject).toString(), ActivityData::class.java)

            dataPoint = DataPoint.builder(dataSource)
                .setTimeInterval(
                    dataItem.startTime,
                    dataItem.endTime,
                    GoogleFitFacade.TIME_UNIT
                )
                .setField(
                    Field.FIELD_ACTIVITY,
                    activityData.code
                )
                .build()
        } catch (e: Exception) {
            Log.e(TAG, "createActivityDataPointType: Exception = $e")
            return null
        }
        return dataPoint
    }

    /**
     * Distance is stored as a float taken from the parsed ActivityData.
     */
    private fun createActivityDataPointDistance(dataSource: DataSource, dataItem: WriteData<Any>): DataPoint? {
        val dataPoint: DataPoint
        try {
            val gson = Gson()
            val activityData =
                gson.fromJson((dataItem.value as JsonObject).toString(), ActivityData::class.java)

            dataPoint = DataPoint.builder(dataSource)
                .setTimeInterval(
                    dataItem.startTime,
                    dataItem.endTime,
                    GoogleFitFacade.TIME_UNIT
                )
                .setField(
                    Field.FIELD_DISTANCE,
                    activityData.distance.toFloat()
                )
                .build()
        } catch (e: Exception) {
            Log.e(TAG, "createActivityDataPointDistance: Exception = $e")
            return null
        }
        return dataPoint
    }

    /**
     * Steps are stored as taken from the parsed ActivityData.
     */
    private fun createActivityDataPointSteps(dataSource: DataSource, dataItem: WriteData<Any>): DataPoint? {
        val dataPoint: DataPoint
        try {
            val gson = Gson()
            val activityData =
                gson.fromJson((dataItem.value as JsonObject).toString(), ActivityData::class.java)

            dataPoint = DataPoint.builder(dataSource)
                .setTimeInterval(
                    dataItem.startTime,
                    dataItem.endTime,
                    GoogleFitFacade.TIME_UNIT
                )
                .setField(
                    Field.FIELD_STEPS,
                    activityData.steps
                )
                .build()
        } catch (e: Exception) {
            Log.e(TAG, "createActivityDataPointCalories: Exception = $e")
            return null
        }
        return dataPoint
    }

    /**
     * Calories are stored as a float taken from the parsed ActivityData.
     */
    private fun createActivityDataPointCalories(dataSource: DataSource, dataItem: WriteData<Any>): DataPoint? {
        val dataPoint: DataPoint
        try {
            val gson = Gson()
            val activityData =
                gson.fromJson((dataItem.value as JsonObject).toString(), ActivityData::class.java)

            dataPoint = DataPoint.builder(dataSource)
                .setTimeInterval(
                    dataItem.startTime,
                    dataItem.endTime,
                    GoogleFitFacade.TIME_UNIT
                )
                .setField(
                    Field.FIELD_CALORIES,
                    activityData.calories.toFloat()
                )
                .build()
        } catch (e: Exception) {
            Log.e(TAG, "createActivityDataPointCalories: Exception = $e")
            return null
        }
        return dataPoint
    }

    /**
     * Has no outer try, so a value that is not a JsonObject, or whose JSON is malformed, throws to
     * the caller. Each route entry becomes a point lasting 1000 time units, with longitude,
     * latitude, altitude and accuracy converted to float.
     */
    private fun createActivityDataPointLocation(dataSource: DataSource, dataItem: WriteData<Any>): List<DataPoint> {
        val gson = Gson()
        val activityData =
            gson.fromJson((dataItem.value as JsonObject).toString(), ActivityData::class.java)

        // Route points are spread evenly over the activity, each one lasting one second
        val gpsDataIntervalMillisecond: Int = if (activityData.route.size <= 1) {
            // With zero or one route entries there is no gap to spread, so the step is 0; a single
            // entry sits at the value's start time.
            0
        } else {
            ((dataItem.endTime - dataItem.startTime).div(activityData.route.size - 1) - 1000).coerceAtLeast(0).toInt()
        }

        val dataPoints = mutableListOf<DataPoint>()
        var dataPointTime = dataItem.startTime

        activityData.route.forEach {
            try {
                val dataPoint = DataPoint.builder(dataSource)
                    .setTimeInterval(
                        dataPointTime,
                        dataPointTime + 1000,
                        GoogleFitFacade.TIME_UNIT
                    )
                    .setField(Field.FIELD_LONGITUDE, it.longitude.toFloat())
                    .setField(Field.FIELD_LATITUDE, it.latitude.toFloat())
                    .setField(Field.FIELD_ALTITUDE, it.altitude.toFloat())
                    .setField(Field.FIELD_ACCURACY, it.accuracy.toFloat())
                    .build()

                dataPoints.add(dataPoint)
                // Each step is (span / (points - 1)) - 1000, using integer division. Example: a
                // span of 61000 with 4 points gives 61000 / 3 = 20333, less 1000 = 19333. Points
                // then start at 0, 19333, 38666 and 57999 past the start, and each lasts 1000. Points
                // sampled more than once a second get a step of 0: all start at the start. The
                // time only advances after a point builds, so a route entry that throws is dropped
                // and the next entry takes its start time.
                dataPointTime += gpsDataIntervalMillisecond
            } catch (e: Exception) {
                Log.e(TAG, "createLocationDataPoint: Exception = $e")
            }
        }
        return dataPoints
    }

    /**
     * The title comes from the first value's activity. Any failure to derive it leaves "other".
     */
    private fun createActivitySessionLabel(request: WriteRequest): String {
        var label = DEFAULT_LABEL_ACTIVITY
        try {
            if (request.values.isNotEmpty()) {
                label = getActivityTitle(request.values.first())
            }
        } catch (e: Exception) {
            Log.e(TAG, "createActivitySessionLabel: Exception = $e")
        }
        return label
    }

    /**
     * Turns the numeric activity code into Google Fit's activity name by building a throwaway
     * activity-segment point and reading the field back with asActivity. The data source has no
     * package name and the point has no time interval, because the point is never written. Throws
     * if the value is not a JsonObject.
     */
    private fun getActivityTitle(dataItem: WriteData<Any>): String {
        val activityDataSource = DataSource.Builder()
            .setType(DataSource.TYPE_RAW)
            .setDataType(DataType.TYPE_ACTIVITY_SEGMENT)
            .build()

        val gson = Gson()
        val activityData =
            gson.fromJson((dataItem.value as JsonObject).toString(), ActivityData::class.java)

        val activityDataPoint = DataPoint.builder(activityDataSource)
            .setField(Field.FIELD_ACTIVITY, activityData.code)
            .build()

        return activityDataPoint.getValue(Field.FIELD_ACTIVITY).asActivity()
    }
}
