/*
 * Reads Google Fit data for a Flutter method-channel call and answers it with a JSON string or an
 * error. getData uses GoogleFitDataUtils.getDataFormat to choose a History client read or a
 * Sessions client read. Each read builds FitnessOptions, gets the extension account and attaches
 * success, failure and cancel listeners. Successful responses pass through
 * onSuccessGetHistoricalData or onSuccessGetSessionData, which turn each data point into a
 * ReadData via createReadDataOfDataSet and wrap the list in a ReadResult. A timer in the companion
 * object, shared by every instance, re-issues activity-session reads that get no answer in time.
 */
package com.dorriro.connected_apps_flutter_plugin.google_fit

import android.app.Activity
import android.util.Log
import com.dorriro.connected_apps_flutter_plugin.*
import com.dorriro.connected_apps_flutter_plugin.google_fit.interfaces.GoogleFitFacadeCallback
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.fitness.Fitness
import com.google.android.gms.fitness.FitnessOptions
import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.DataSet
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.data.Field
import com.google.android.gms.fitness.data.HealthDataTypes
import com.google.android.gms.fitness.data.HealthFields
import com.google.android.gms.fitness.data.Session
import com.google.android.gms.fitness.request.DataReadRequest
import com.google.android.gms.fitness.request.SessionReadRequest
import com.google.android.gms.fitness.result.DataReadResponse
import com.google.android.gms.fitness.result.SessionReadResponse
import com.google.android.gms.tasks.OnCanceledListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.gson.Gson
import io.flutter.plugin.common.MethodChannel
import java.util.Timer
import java.util.TimerTask

/**
 * The callback is used only to call revokePermissionCallback when a read fails with the sign-in
 * message.
 */
class GoogleFitDataReader(private val googleFitFacadeCallback: GoogleFitFacadeCallback) {

    companion object {
        private const val TAG = "GoogleFitDataReader"
        /**
         * Because it lives in the companion object, one pending retry timer exists per process
         * rather than per reader, so a new activity-session read on any instance cancels the
         * previous pending retry.
         */
        private var activityReceivingTimer: Timer? = null
        /**
         * Delay passed to Timer.schedule before an unanswered activity-session read is repeated
         * without requesting data types; 20_000 means 20 seconds.
         */
        private const val WAITING_ACTIVITY_ANSWER_TIMEOUT_MILLISECOND = 20_000L
    }

    /**
     * Handles one channel call for request.dataType between request.startTime and request.endTime.
     * The reply comes later from a task listener, except for an undefined format, which is
     * answered at once.
     */
    fun getData(
        activity: Activity,
        request: GoogleFitReadRequest,
        result: MethodChannel.Result
    ) {
        // The .time values are passed on unchanged as the read bounds, and the request builders
        // interpret them with GoogleFitFacade.TIME_UNIT.
        val startTimeMillisecond = request.startTime.time
        val endTimeMillisecond = request.endTime.time

        // The format decides the client: History reads raw data sets and Session reads sessions
        // with their data sets. The session path always starts with readDataType true, so data
        // types are requested on the first try.
        when (GoogleFitDataUtils.getDataFormat(request.dataType)) {
            DataFormat.History -> {
                getHistoricalData(
                    activity,
                    request.dataType,
                    startTimeMillisecond,
                    endTimeMillisecond,
                    result
                )
            }
            DataFormat.Session -> {
                getSessionData(
                    activity,
                    request.dataType,
                    startTimeMillisecond,
                    endTimeMillisecond,
                    true,
                    result
                )

            }
            // Here and throughout, result calls are wrapped so that an exception raised while
            // replying on the channel is logged rather than thrown to the caller.
            DataFormat.Undefined -> {
                try {
                    result.error(TAG, "Data type format is undefined", null)
                } catch (e: Exception) {
                    Log.e(TAG, "onSuccesgetDatasGetSessionData: DataFormat.Undefined Exception = $e")
                }
            }
        }
    }

    /**
     * Reads every data set of one type over the range through the History client. Only the success
     * listener produces data; failure and cancel both end the call with result.error.
     */
    private fun getHistoricalData(
        activity: Activity,
        dataType: DataType,
        startTimeMillisecond: Long,
        endTimeMillisecond: Long,
        result: MethodChannel.Result
    ) {
        // Create a read request object to request historical data
        val readRequest = DataReadRequest.Builder()
            .enableServerQueries()
            .read(dataType)
            .setTimeRange(
                startTimeMillisecond,
                endTimeMillisecond,
                GoogleFitFacade.TIME_UNIT
            )
            .build()

        // The options must cover the type being read, and the extension account derived from them
        // is what the History client uses. Sleep session read access is requested here as well.
        val fitnessOptions = FitnessOptions
            .builder()
            .addDataType(dataType, FitnessOptions.ACCESS_READ)
            .accessSleepSessions(FitnessOptions.ACCESS_READ)
            .build()
        val googleSignInAccount = GoogleSignIn.getAccountForExtension(activity, fitnessOptions)

        // A Task completes once, as success, failure or cancellation, so one of these three
        // listeners answers result.
        Fitness.getHistoryClient(activity, googleSignInAccount)
            .readData(readRequest)
            .addOnSuccessListener(object : OnSuccessListener<DataReadResponse> {
                override fun onSuccess(response: DataReadResponse) {
                    onSuccessGetHistoricalData(dataType, response, result, activity.packageName)
                }
            })
            .addOnFailureListener(object : OnFailureListener {
                override fun onFailure(exception: Exception) {
                    Log.e(
                        TAG,
                        "getHistoricalData: OnFailure dataType = $dataType, Exception = $exception"
                    )
                    // The error reply is sent first, and the sign-in check runs after it inside
                    // the same try, so revokePermissionCallback is skipped if replying throws.
                    // Only a message containing the exact sign-in text triggers it; other failures
                    // only reply with the exception text.
                    try {
                        result.error(
                            TAG,
                            "getHistoricalData: dataType = $dataType, Exception = $exception",
                            null
                        )

                        // Handle authorization exception
                        if (exception.message?.contains("4: The user must be signed in to make this API call.") == true) {
                            googleFitFacadeCallback.revokePermissionCallback()
                        }
                    } catch (e: Exception) {
                        Log.e(
                            TAG,
                            "getHistoricalData: OnFailure dataType = $dataType, Exception = $e"
                        )
                    }
                }
            })
            .addOnCanceledListener(object : OnCanceledListener {
                // Cancellation is also reported as an error, so the Dart caller still receives an
                // answer.
                override fun onCanceled() {
                    Log.e(TAG, "getHistoricalData: OnCanceled dataType = $dataType")
                    try {
                        result.error(
                            TAG,
                            "getHistoricalData: Canceled dataType = $dataType",
                            null
                        )
                    } catch (e: Exception) {
                        Log.e(TAG, "getHistoricalData: OnCanceled Exception = $e")
                    }
                }
            })
    }

    /**
     * Reads sessions through the Sessions client, and readDataType decides whether the request
     * also asks for data sets. Activity-segment reads are guarded by a retry timer that is armed
     * before the request goes out.
     */
    private fun getSessionData(
        activity: Activity,
        dataType: DataType,
        startTimeMillisecond: Long,
        endTimeMillisecond: Long,
        readDataType: Boolean,
        result: MethodChannel.Result
    ) {
        // Activity and sleep session read access are both requested alongside the requested type,
        // so the same account serves either kind of session.
        val fitnessOptions = FitnessOptions.builder()
            .accessActivitySessions(FitnessOptions.ACCESS_READ)
            .addDataType(dataType, FitnessOptions.ACCESS_READ)
            .accessSleepSessions(FitnessOptions.ACCESS_READ)
            .build()

        val googleSignInAccount = GoogleSignIn.getAccountForExtension(activity, fitnessOptions)
        val sessionClient = Fitness.getSessionsClient(activity, googleSignInAccount)

        val sessionReadRequest = buildSessionRequest(
            dataType,
            startTimeMillisecond,
            endTimeMillisecond,
            activity.packageName,
            readDataType
        )

        if (dataType == DataType.TYPE_ACTIVITY_SEGMENT) {
            // Drops any retry still pending from an earlier activity read, from this instance or
            // another, before arming a new one.
            activityReceivingTimer?.cancel()

            // Retry without reading data types if no answer arrives in time
            activityReceivingTimer = Timer()
            // The TimerTask runs on the Timer's own background thread, not the caller's. Because
            // the retry re-enters this method with the same data type, it arms a fresh timer too.
            // Retries therefore repeat every 20 seconds until a success listener cancels the
            // current timer; the failure and cancel listeners leave it running.
            activityReceivingTimer?.schedule(
                object : TimerTask() {
                    override fun run() {
                        getSessionData(
                            activity,
                            dataType,
                            startTimeMillisecond,
                            endTimeMillisecond,
                            false,
                            result
                        )
                    }
                }, WAITING_ACTIVITY_ANSWER_TIMEOUT_MILLISECOND
            )
        }

        // This request was built before the timer was armed, so readDataType false affects only
        // the new request the retry builds.
        sessionClient.readSession(sessionReadRequest)
            .addOnSuccessListener(object : OnSuccessListener<SessionReadResponse> {
                override fun onSuccess(response: SessionReadResponse) {
                    // Any successful activity response cancels the current timer, including a
                    // response to an earlier attempt, which ends the retry chain.
                    if (dataType == DataType.TYPE_ACTIVITY_SEGMENT) {
                        activityReceivingTimer?.cancel()
                    }

                    onSuccessGetSessionData(dataType, response, result, activity.packageName)
                }
            })
            .addOnFailureListener(object : OnFailureListener {
                // Same handling as the history failure listener: reply with the exception text,
                // then revoke permissions only on the sign-in message.
                override fun onFailure(exception: Exception) {
                    Log.e(
                        TAG,
                        "getSessionData: dataType = $dataType, Exception = $exception"
                    )
                    try {
                        result.error(
                            TAG,
                            "getSessionData: dataType = $dataType, Exception = $exception",
                            null
                        )

                        // Handle authorization exception
                        if (exception.message?.contains("4: The user must be signed in to make this API call.") == true) {
                            googleFitFacadeCallback.revokePermissionCallback()
                        }
                    } catch (e: Exception) {
                        Log.e(
                            TAG,
                            "getSessionData: OnFailure dataType = $dataType, Exception = $e"
                        )
                    }
                }
            })
            .addOnCanceledListener(object: OnCanceledListener {
                override fun onCanceled() {
                    Log.e(TAG, "getSessionData: onCancel dataType = $dataType")
                    try {
                        result.error(
                            TAG,
                            "getSessionData: canceled, dataType = $dataType",
                            null
                        )
                    } catch (e: Exception) {
                        Log.e(TAG,"getSessionData: OnCanceled dataType = $dataType, Exception = $e")
                    }
                }
            })
    }

    /**
     * Builds the session query: sessions from all apps except packageName within the range,
     * optionally with data sets, plus includeActivitySessions or includeSleepSessions for those
     * two types. For example, TYPE_SLEEP_SEGMENT with readDataType true reads sleep segments and
     * includes sleep sessions.
     */
    private fun buildSessionRequest(
        dataType: DataType,
        startTimeMillisecond: Long,
        endTimeMillisecond: Long,
        packageName: String,
        readDataType: Boolean
    ): SessionReadRequest {

        // Create a read request object to request Session data
        val readRequestBuilder = SessionReadRequest.Builder()
            .enableServerQueries()
            .readSessionsFromAllApps()
            .excludePackage(packageName)
            .setTimeInterval(
                startTimeMillisecond,
                endTimeMillisecond,
                GoogleFitFacade.TIME_UNIT
            )

        // With readDataType false no read call is added, so no data types are requested; the
        // timeout retry uses this form.
        if (readDataType) {
            // Specify the datatypes to include with the returned session(s).
            when (dataType) {
                // These four are the types createValueOfActivityField turns into numbers. Any
                // other point type inside an activity session would become 0.
                DataType.TYPE_ACTIVITY_SEGMENT -> {
                    // Also read calories, distance and step values of the activity
                    readRequestBuilder
                        .read(DataType.TYPE_CALORIES_EXPENDED)
                        .read(DataType.TYPE_DISTANCE_DELTA)
                        .read(DataType.TYPE_STEP_COUNT_DELTA)
                        .read(DataType.TYPE_ACTIVITY_SEGMENT)
                }
                DataType.TYPE_SLEEP_SEGMENT -> {
                    readRequestBuilder
                        .read(dataType)
                }
                else -> {
                    readRequestBuilder
                        .read(dataType)
                }
            }
        }

        // The session kind depends only on dataType, not on readDataType, so a retry without data
        // types still asks for the same kind of session.
        return when (dataType) {
            DataType.TYPE_ACTIVITY_SEGMENT -> {
                // Include activity sessions with the returned session(s).
                readRequestBuilder
                    .includeActivitySessions()
                    .build()
            }
            DataType.TYPE_SLEEP_SEGMENT -> {
                // Include sleep sessions with the returned session(s).
                readRequestBuilder
                    .includeSleepSessions()
                    .build()
            }
            else -> {
                readRequestBuilder
                    .build()
            }
        }
    }

    /**
     * Turns a history response into the JSON reply. A type without a GoogleFitDataType key is
     * answered with an error, and no data is read.
     */
    private fun onSuccessGetHistoricalData(
        dataType: DataType,
        response: DataReadResponse,
        result: MethodChannel.Result,
        excludedPackageName: String
    ) {
        val dataTypeName = GoogleFitDataType.getByDataType(dataType)?.key
        if (dataTypeName == null) {
            try {
                result.error(TAG, "onSuccessGetHistoricalData data type is undefined", null)
            } catch (e: Exception) {
                Log.e(TAG,"onSuccessGetHistoricalData: result.error( Exception = $e")
            }
            return
        }

        // All data sets are flattened into one list in response order. Points written by this
        // app's package are dropped inside createReadDataOfDataSet.
        val readDataList = response.dataSets.flatMap { dataSet ->
            createReadDataOfDataSet(dataType, dataSet, excludedPackageName)
        }

        try {
            val readResult = ReadResult(dataTypeName, readDataList)
            // The reply is a JSON string that Gson builds from ReadResult(dataTypeName, list), not
            // a map.
            val resultData = Gson().toJson(readResult)
            result.success(resultData)
        } catch (e: Exception) {
            Log.e(TAG, "onSuccessGetHistoricalData: result.success Exception = $e")
        }
    }

    /**
     * Same contract as onSuccessGetHistoricalData, except that each session is expanded through
     * createReadDataOfSession, which may merge its points into a single item.
     */
    private fun onSuccessGetSessionData(
        dataType: DataType,
        response: SessionReadResponse,
        result: MethodChannel.Result,
        excludedPackageName: String
    ) {
        val dataTypeName = GoogleFitDataType.getByDataType(dataType)?.key
        if (dataTypeName == null) {
            try {
                result.error(TAG, "onGetSessionData data type is undefined", null)
            } catch (e: Exception) {
                Log.e(TAG, "onSuccessGetSessionData: result.error Exception = $e")
            }
            return
        }

        // An empty sessions list gives an empty data list, and the reply is still a success.
        val readDataList = response.sessions.flatMap { session ->
            createReadDataOfSession(dataType, response, session, excludedPackageName)
        }

        try {
            val readResult = ReadResult(dataTypeName, readDataList)
            val resultData = Gson().toJson(readResult)
            result.success(resultData)
        } catch (e: Exception) {
            Log.e(TAG, "onSuccessGetSessionData: result.success Exception = $e")
        }
    }

    /**
     * Collects the points of every data set attached to the session, then shapes them by session
     * kind. Activity sessions become one summary item, sleep sessions without points become one
     * item, and any other type is returned unchanged.
     */
    private fun createReadDataOfSession(
        dataType: DataType,
        response: SessionReadResponse,
        session: Session,
        excludedPackageName: String
    ): List<ReadData<out Any>> {
        val readDataList = mutableListOf<ReadData<out Any>>()

        // dataType here is the requested type, not each set's own type. For activity sessions
        // every point therefore goes through createValueOfActivityField, which switches on the
        // point's own type.
        response.getDataSet(session).forEach {
            val datas = createReadDataOfDataSet(dataType, it, excludedPackageName)
            readDataList.addAll(datas)
        }

        return when (dataType) {
            DataType.TYPE_ACTIVITY_SEGMENT -> createReadDataOfActivities(
                dataType,
                session,
                readDataList
            )
            DataType.TYPE_SLEEP_SEGMENT -> createReadDataOfSleep(dataType, session, readDataList)
            else -> readDataList
        }
    }


    private fun createReadDataOfSleep(
        dataType: DataType,
        session: Session,
        readDataList: List<ReadData<out Any>>
    ): List<ReadData<out Any>> {
        // Sessions that do have sleep points return them unchanged, one item per segment carrying
        // its mapped stage.
        if (readDataList.isNotEmpty()) return readDataList

        // A sleep session without segments is reported as a single item spanning the session
        val startTimeMillisecond = session.getStartTime(GoogleFitFacade.TIME_UNIT)
        val endTimeMillisecond = session.getEndTime(GoogleFitFacade.TIME_UNIT)

        val sessionValue = mapDataType(dataType)
        // The value is the fixed constant 4, and the type is whatever mapDataType gives for the
        // requested type.
        val readData = ReadData(
            startTimeMillisecond,
            endTimeMillisecond,
            4,
            sessionValue
        )
        return listOf(readData)
    }

    /**
     * Replaces the per-point items with one item spanning the session. Its value is the JSON text
     * of the totals from buildActivity, and its type comes from mapDataType.
     */
    private fun createReadDataOfActivities(
        dataType: DataType,
        session: Session,
        readDataList: List<ReadData<out Any>>
    ): List<ReadData<out Any>> {
        // With no points, this yields ActivityType.UNKNOWN's code and zero steps, distance and
        // calories.
        val dataValue = buildActivity(readDataList)
        val jsonData = Gson().toJson(dataValue)
        val startTimeMillisecond = session.getStartTime(GoogleFitFacade.TIME_UNIT)
        val endTimeMillisecond = session.getEndTime(GoogleFitFacade.TIME_UNIT)

        val sessionValue = mapDataType(dataType)
        val readData = ReadData(
            startTimeMillisecond,
            endTimeMillisecond,
            jsonData,
            sessionValue
        )
        return listOf(readData)
    }

    /**
     * Converts the points of one data set to ReadData, skipping points whose original source has
     * excludedPackageName. Points for which createValueOfDataSet returns null are also skipped.
     */
    private fun createReadDataOfDataSet(
        dataType: DataType,
        dataSet: DataSet,
        excludedPackageName: String
    ): List<ReadData<out Any>> {

        val readDataList = mutableListOf<ReadData<out Any>>()

        for (dp in dataSet.dataPoints) {
            // The package test uses each point's original data source, so filtering happens per
            // point rather than per data set.
            val dataPointDataSource = dp.originalDataSource
            val dataPointPackageName = dataPointDataSource.appPackageName

            if (dataPointPackageName == excludedPackageName) continue

            val value = createValueOfDataSet(dataType, dp)

            if (value != null) {
                val startTimeMillisecond = dp.getStartTime(GoogleFitFacade.TIME_UNIT)
                val endTimeMillisecond = dp.getEndTime(GoogleFitFacade.TIME_UNIT)
                val originalDataType = dp.dataType
                // The item type comes from the point's own type, not the requested one. This lets
                // activity sessions tag calorie, distance and step points separately for
                // buildActivity.
                val dataTypeName = mapDataType(originalDataType)
                val readData = ReadData(
                    startTimeMillisecond,
                    endTimeMillisecond,
                    value,
                    dataTypeName
                )
                readDataList.add(readData)
            }
        }

        return readDataList
    }

    /**
     * Chooses the field to read from the requested type. The result class differs by case (Float,
     * Int, Double or WorkoutData), and null marks an unsupported type.
     */
    private fun createValueOfDataSet(dataType: DataType, dataPoint: DataPoint): Any? {
        return when (dataType) {
            DataType.TYPE_WEIGHT -> {
                dataPoint.getValue(
                    Field.FIELD_WEIGHT
                ).asFloat()
            }
            DataType.TYPE_HEART_RATE_BPM -> {
                dataPoint.getValue(
                    Field.FIELD_BPM
                ).asFloat()
            }
            DataType.TYPE_HEIGHT -> {
                dataPoint.getValue(
                    Field.FIELD_HEIGHT
                ).asFloat()
            }
            DataType.TYPE_STEP_COUNT_DELTA -> {
                dataPoint.getValue(
                    Field.FIELD_STEPS
                ).asInt()
            }
            DataType.TYPE_DISTANCE_DELTA -> {
                dataPoint.getValue(
                    Field.FIELD_DISTANCE
                ).asFloat()
            }
            // A Float times 1000.0 gives a Double, so a point holding 1.5 becomes 1500.0.
            DataType.TYPE_CALORIES_EXPENDED -> {
                // От килокалорий до калорий
                dataPoint.getValue(
                    Field.FIELD_CALORIES
                ).asFloat() * 1000.0
            }
            // Sleep segments delegate to a helper that returns a mapped Int code; activity
            // segments delegate to one that returns a Float.
            DataType.TYPE_SLEEP_SEGMENT -> {
                createValueOfSleep(dataPoint)
            }
            DataType.TYPE_ACTIVITY_SEGMENT -> {
                createValueOfActivityField(dataPoint)
            }
            DataType.TYPE_BODY_FAT_PERCENTAGE -> {
                dataPoint.getValue(Field.FIELD_PERCENTAGE).asFloat()
            }
            HealthDataTypes.TYPE_OXYGEN_SATURATION -> {
                dataPoint.getValue(HealthFields.FIELD_OXYGEN_SATURATION).asFloat()
            }
            HealthDataTypes.TYPE_BODY_TEMPERATURE -> {
                dataPoint.getValue(HealthFields.FIELD_BODY_TEMPERATURE).asFloat()
            }
            // Basal metabolic rate is read from FIELD_CALORIES and passed on without the factor of
            // 1000 applied to calories expended.
            DataType.TYPE_BASAL_METABOLIC_RATE -> {
                dataPoint.getValue(Field.FIELD_CALORIES).asFloat()
            }
            DataType.TYPE_WORKOUT_EXERCISE -> {
                createValueOfWorkoutField(dataPoint)
            }
            else -> null
        }
    }

    /**
     * Reads latitude, longitude, altitude and accuracy as doubles into an ActivityLocation and
     * returns its JSON. Any exception while reading a field is logged, and an empty string is
     * returned.
     */
    private fun createValueOfLocationDataSet(dataPoint: DataPoint): String {
        return try {
            val latitude = dataPoint
                .getValue(Field.FIELD_LATITUDE)
                .asFloat()
                .toDouble()
            val longitude = dataPoint
                .getValue(Field.FIELD_LONGITUDE)
                .asFloat()
                .toDouble()
            val altitude = dataPoint
                .getValue(Field.FIELD_ALTITUDE)
                .asFloat()
                .toDouble()
            val accuracy = dataPoint
                .getValue(Field.FIELD_ACCURACY)
                .asFloat()
                .toDouble()

            val activityLocation = ActivityLocation(
                latitude,
                longitude,
                altitude,
                accuracy
            )
            Gson().toJson(activityLocation)
        } catch (e: Exception) {
            Log.e(TAG, "createValueOfLocationDataSet: Exception = $e")
            ""
        }
    }

    /**
     * GoogleFitDataUtils.mapGoogleFitSleepTypeToPlugin translates the raw segment type, so the
     * reply carries the plugin's sleep code.
     */
    private fun createValueOfSleep(dataPoint: DataPoint): Int {
        val sleepSegmentType = dataPoint.getValue(Field.FIELD_SLEEP_SEGMENT_TYPE).asInt()

        return GoogleFitDataUtils.mapGoogleFitSleepTypeToPlugin(sleepSegmentType)
    }

    /**
     * Switches on the point's own type because every point of an activity session arrives here.
     * The final toFloat makes every branch a Float, which the as Float casts in the aggregators
     * rely on.
     */
    private fun createValueOfActivityField(dataPoint: DataPoint): Float {
        return when (dataPoint.dataType) {
            DataType.TYPE_ACTIVITY_SEGMENT -> {
                val googleFitCode = dataPoint.getValue(Field.FIELD_ACTIVITY).asInt()
                ActivityData.googleFitCodeToPluginCode(googleFitCode)
            }
            // Calories are divided by 1000 here and multiplied back in getActivityCalories, so the
            // total keeps the raw field values. Points of 250 and 100 become 0.25 and 0.1, sum to
            // 0.35, and return about 350.0.
            DataType.TYPE_CALORIES_EXPENDED -> {
                dataPoint.getValue(
                    Field.FIELD_CALORIES
                ).asFloat() / 1000
            }
            // Steps become a Float here and are turned back into an Int, item by item, in
            // getActivitySteps.
            DataType.TYPE_STEP_COUNT_DELTA -> {
                dataPoint.getValue(
                    Field.FIELD_STEPS
                ).asInt()
            }
            DataType.TYPE_DISTANCE_DELTA -> {
                dataPoint.getValue(
                    Field.FIELD_DISTANCE
                ).asFloat()
            }
            else -> 0F
        }.toFloat()
    }

    /**
     * Builds a WorkoutData from one workout point, reading each field directly with getValue and
     * handling duration as text.
     */
    private fun createValueOfWorkoutField(dataPoint: DataPoint): WorkoutData {
        val exercise = dataPoint.getValue(Field.FIELD_EXERCISE).asString()
        val repetitions = dataPoint.getValue(Field.FIELD_REPETITIONS).asInt()
        val duration = dataPoint.getValue(Field.FIELD_DURATION).toString()
        // The text "unset" becomes 0, and any other text is parsed as an integer.
        val durationInSeconds = if (duration == "unset") 0 else duration.toInt()
        val resistanceType = dataPoint.getValue(Field.FIELD_RESISTANCE_TYPE).asInt()
        val resistance = dataPoint.getValue(Field.FIELD_RESISTANCE).asFloat()

        return WorkoutData(
            exercise = exercise,
            repetitions = repetitions,
            duration = durationInSeconds,
            resistanceType = resistanceType,
            resistance = resistance
        )
    }

    /**
     * Combines the per-point items of one activity session into totals. The empty list passed last
     * leaves that ActivityData field empty.
     */
    private fun buildActivity(readDataList: List<ReadData<out Any>>): ActivityData {
        val code = getActivityCode(readDataList)
        val steps = getActivitySteps(readDataList)
        val distance = getActivityDistance(readDataList)
        val calories = getActivityCalories(readDataList)

        return ActivityData(
            code,
            steps,
            distance,
            calories,
            arrayListOf()
        )
    }

    /**
     * Only the first TYPE_ACTIVITY item counts, so later segments in the same session are ignored.
     * If there is none, ActivityType.UNKNOWN's code is returned.
     */
    private fun getActivityCode(readDataList: List<ReadData<out Any>>): Int {
        readDataList.forEach {
            if (it.type == TYPE_ACTIVITY) {
                val value = it.value as Float
                return value.toInt()
            }

        }

        return ActivityType.UNKNOWN.pluginCode
    }

    /**
     * Each item's Float is truncated to an Int before it is added, so items of 120.0 and 35.0 give
     * 155.
     */
    private fun getActivitySteps(readDataList: List<ReadData<out Any>>): Int {
        var steps = 0

        readDataList.forEach {
            if (it.type == TYPE_STEP_COUNT) {
                val value = it.value as Float
                steps += value.toInt()
            }

        }

        return steps
    }

    /**
     * Adds the Float distance values and widens the total to Double only at the end, so the sum
     * carries Float precision.
     */
    private fun getActivityDistance(readDataList: List<ReadData<out Any>>): Double {
        var distance = 0f

        readDataList.forEach {
            if (it.type == TYPE_DISTANCE) {
                val value = it.value as Float
                distance += value
            }
        }

        return distance.toDouble()
    }

    /**
     * Sums the values that createValueOfActivityField scaled down, then multiplies by 1000 on
     * return.
     */
    private fun getActivityCalories(readDataList: List<ReadData<out Any>>): Double {
        var calories = 0f

        readDataList.forEach {
            if (it.type == TYPE_CALORIES) {
                val value = it.value as Float
                calories += value
            }
        }

        // От килокалорий до калорий
        return calories.toDouble() * 1_000
    }

    /**
     * Maps a Fit type to the plugin's type string. Types not listed, including body fat, oxygen
     * saturation, body temperature, basal metabolic rate and workout exercise, map to
     * TYPE_UNDEFINED, so their items are tagged that way.
     */
    private fun mapDataType(dataType: DataType): String {
        return when (dataType) {
            DataType.TYPE_WEIGHT -> {
                TYPE_WEIGHT
            }
            DataType.TYPE_HEART_RATE_BPM -> {
                TYPE_HEART_RATE
            }
            DataType.TYPE_HEIGHT -> {
                TYPE_HEIGHT
            }
            DataType.TYPE_STEP_COUNT_DELTA -> {
                TYPE_STEP_COUNT
            }
            DataType.TYPE_DISTANCE_DELTA -> {
                TYPE_DISTANCE
            }
            DataType.TYPE_CALORIES_EXPENDED -> {
                TYPE_CALORIES
            }
            DataType.TYPE_SLEEP_SEGMENT -> {
                TYPE_SLEEP
            }
            DataType.TYPE_ACTIVITY_SEGMENT -> {
                TYPE_ACTIVITY
            }
            else -> TYPE_UNDEFINED
        }
    }

}
