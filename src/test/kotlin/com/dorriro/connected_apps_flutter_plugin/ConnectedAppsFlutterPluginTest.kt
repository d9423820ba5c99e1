package com.dorriro.connected_apps_flutter_plugin

import android.Manifest
import android.accounts.Account
import android.app.Activity
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import com.dorriro.connected_apps_flutter_plugin.google_fit.GoogleFitDataType
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.SignInConsentActivity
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
import com.google.android.gms.fitness.request.DataReadRequest
import com.google.android.gms.fitness.request.SessionInsertRequest
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.plugins.GeneratedPluginRegistrant
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.Reply
import testing.idle
import testing.invokeMethod
import java.util.concurrent.TimeUnit.MILLISECONDS

/** The Google Fit channel as the app registers it in the engine of a Flutter activity. */
@RunWith(RobolectricTestRunner::class)
class ConnectedAppsFlutterPluginTest {
    // The engine's activity: it attaches the plugins and forwards activity and permission results.
    private val activity = Robolectric.buildActivity(FlutterFragmentActivity::class.java).setup().get()
    private val engine = activity.flutterEngine.also { GeneratedPluginRegistrant.registerWith(it) }

    private fun call(method: String, args: Any? = null): Reply =
        engine.invokeMethod(CHANNEL_GOOGLE_FIT, method, args, Reply(withMessage = true)).also { idle() }

    /** The consent screen that the app started answers, as Android hands its result back. */
    private fun answerConsent(accept: Boolean) {
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(2021, started.requestCode)
        val resultCode = if (!accept) Activity.RESULT_CANCELED else
            shadowOf(Robolectric.buildActivity(SignInConsentActivity::class.java, started.intent).setup().get()).resultCode
        shadowOf(activity).receiveResult(started.intent, resultCode, null)
        idle()
    }

    /** The user answers the ACTIVITY_RECOGNITION dialog, as Android hands the answer back. */
    private fun answerActivityRecognition(grant: Boolean) {
        assertEquals(1, shadowOf(activity).nextStartedActivityForResult.requestCode)
        assertArrayEquals(arrayOf(AR), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        if (grant) shadowOf(activity.application).grantPermissions(AR) else shadowOf(activity.application).denyPermissions(AR)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", 1, Activity.RESULT_OK,
            Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", arrayOf(AR))
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(result)))
    }

    private fun grant(vararg types: String): Reply =
        call("requestPermissions", mapOf("types" to types.toList())).also { answerConsent(true); answerActivityRecognition(true) }

    private fun hasPermissions(vararg types: String) = call("hasPermissions", mapOf("types" to types.toList())).value

    private fun getData(type: String, start: Long = T0, end: Long = T0 + HOUR) = JSONObject(
        call("getData", mapOf(KEY_REQUEST_PARAMS to """{"type":"$type","start_time":$start,"end_time":$end}""")).value as String)

    // What another app on the device keeps in Google Fit: the app's reads leave out its own data.
    private val otherApp = object : ContextWrapper(activity) { override fun getPackageName() = OTHER }
    // The other app's account, granted read and write access to every type.
    private val account = FitnessOptions.builder().apply {
        GoogleFitDataType.values().forEach { addDataType(it.dataType, FitnessOptions.ACCESS_READ).addDataType(it.dataType, FitnessOptions.ACCESS_WRITE) }
    }.build().impliedScopes!!.let { GoogleSignInAccount.fromAccountAndScopes(Account(OTHER, "com.google"), it[0], *it.toTypedArray()) }

    private fun source(type: DataType) =
        DataSource.Builder().setAppPackageName(OTHER).setDataType(type).setType(DataSource.TYPE_RAW).build()

    private fun point(type: DataType, start: Long, end: Long, fill: DataPoint.Builder.() -> Unit) =
        DataPoint.builder(source(type)).setTimeInterval(start, end, MILLISECONDS).apply(fill).build()

    private fun dataSet(vararg points: DataPoint) = DataSet.builder(source(points[0].dataType)).addAll(points.toList()).build()

    private fun insertSession(activityName: String, vararg dataSets: DataSet) {
        val session = Session.Builder().setName(activityName).setIdentifier("$OTHER:$T0").setActivity(activityName)
            .setStartTime(T0, MILLISECONDS).setEndTime(T0 + HOUR, MILLISECONDS).build()
        Fitness.getSessionsClient(otherApp, account)
            .insertSession(SessionInsertRequest.Builder().setSession(session).apply { dataSets.forEach { addDataSet(it) } }.build())
    }

    @Test
    fun connectAndDisconnectAnswerZero() {
        assertEquals(0, call("connect").value)
        assertEquals(0, call("disconnect").value)
    }

    @Test
    fun requestPermissionsAsksConsentThenActivityRecognition() {
        val reply = call("requestPermissions", mapOf("types" to listOf(TYPE_WEIGHT, TYPE_SLEEP)))
        answerConsent(true)
        assertEquals("none", reply.value)
        answerActivityRecognition(true)
        assertEquals(0, reply.value)
    }

    @Test
    fun requestPermissionsAnswersOneWhenEitherIsRefused() {
        val refused = call("requestPermissions", mapOf("types" to listOf(TYPE_WEIGHT)))
        answerConsent(false)
        assertEquals(1, refused.value)

        val denied = call("requestPermissions", mapOf("types" to listOf(TYPE_WEIGHT)))
        answerConsent(true)
        answerActivityRecognition(false)
        assertEquals(1, denied.value)
    }

    @Test
    fun requestPermissionsWithScopesHeldAsksOnlyWhatIsMissing() {
        call("requestPermissions", mapOf("types" to listOf(TYPE_WEIGHT))).also { answerConsent(true); answerActivityRecognition(false) }

        val reply = call("requestPermissions", mapOf("types" to listOf(TYPE_WEIGHT)))
        answerActivityRecognition(true) // asked at once, with no consent screen before it
        assertEquals(0, reply.value)

        assertEquals(0, call("requestPermissions", mapOf("types" to listOf(TYPE_WEIGHT))).value)
    }

    @Test
    fun hasPermissionsNeedsTheScopesAndActivityRecognition() {
        assertEquals(false, hasPermissions(TYPE_WEIGHT))
        assertEquals(0, grant(TYPE_WEIGHT).value)
        assertEquals(true, hasPermissions(TYPE_WEIGHT))
        assertEquals(false, hasPermissions(TYPE_WEIGHT, TYPE_HEART_RATE))
        shadowOf(activity.application).denyPermissions(AR)
        assertEquals(false, hasPermissions(TYPE_WEIGHT))
    }

    @Test
    fun revokePermissionsTakesBackTheScopes() {
        grant(TYPE_WEIGHT, TYPE_STEP_COUNT)
        assertNull(call("revokePermissions").value)
        assertEquals(false, hasPermissions(TYPE_WEIGHT))
    }

    @Test
    fun setDataStoresEachTypeInGoogleFit() {
        val route = """[{"latitude":52.1,"longitude":4.3,"altitude":2.0,"accuracy":5.0},{"latitude":52.2,"longitude":4.4,"altitude":3.0,"accuracy":5.0}]"""
        val activityValue = """{"sportType":11,"steps":1200,"distance":900.0,"calories":80.0,"route":$route}"""
        val values = mapOf(
            TYPE_WEIGHT to "72.5", TYPE_HEIGHT to "1.8", TYPE_HEART_RATE to "61.0", TYPE_BODY_FAT_PERCENTAGE to "21.5",
            TYPE_DISTANCE to "1200.5", TYPE_BASAL_METABOLIC_RATE to "1650.0", TYPE_CALORIES to "250.0",
            TYPE_OXYGEN_SATURATION to "97.0", TYPE_BODY_TEMPERATURE to "36.6", TYPE_STEP_COUNT to "1200",
            TYPE_SLEEP to "4", TYPE_ACTIVITY to activityValue, TYPE_RUNNING to activityValue.replace(":11,", ":13,"))
        grant(*values.keys.toTypedArray())
        values.forEach { (type, value) ->
            val data = """[{"start_time":$T0,"end_time":${T0 + HOUR},"value":$value}]"""
            assertEquals(type, 0, call("setData", mapOf(KEY_TYPE to type, KEY_DATA to data)).value)
        }

        val read = DataReadRequest.Builder().setTimeRange(T0, T0 + HOUR, MILLISECONDS).apply {
            listOf(DataType.TYPE_WEIGHT, DataType.TYPE_STEP_COUNT_DELTA, HealthDataTypes.TYPE_BODY_TEMPERATURE,
                DataType.TYPE_SLEEP_SEGMENT, DataType.TYPE_ACTIVITY_SEGMENT, DataType.TYPE_LOCATION_SAMPLE).forEach { read(it) }
        }.build()
        val stored = Fitness.getHistoryClient(activity, account).readData(read).result.dataSets.map { it.dataPoints }
        assertEquals(72.5f, stored[0].single().getValue(Field.FIELD_WEIGHT).asFloat())
        // the step count, and the steps of the activity and running sessions
        assertEquals(3600, stored[1].sumOf { it.getValue(Field.FIELD_STEPS).asInt() })
        assertEquals(9, stored[2].single().getValue(HealthFields.FIELD_BODY_TEMPERATURE_MEASUREMENT_LOCATION).asInt())
        assertEquals(4, stored[3].single().getValue(Field.FIELD_SLEEP_SEGMENT_TYPE).asInt())
        assertEquals(listOf(7, 8), stored[4].map { it.getValue(Field.FIELD_ACTIVITY).asInt() })
        assertEquals(4, stored[5].size)
    }

    @Test
    fun setDataKeepsARouteSampledMoreThanOnceASecondWithinTheActivity() {
        grant(TYPE_ACTIVITY, TYPE_DISTANCE)
        val route = (1..3).joinToString(",", "[", "]") { """{"latitude":52.$it,"longitude":4.3,"altitude":2.0,"accuracy":5.0}""" }
        val data = """[{"start_time":$T0,"end_time":${T0 + 1000},"value":{"sportType":11,"steps":3,"distance":2.0,"calories":0.1,"route":$route}}]"""
        assertEquals(0, call("setData", mapOf(KEY_TYPE to TYPE_ACTIVITY, KEY_DATA to data)).value)
        val read = DataReadRequest.Builder().setTimeRange(T0 - HOUR, T0 + HOUR, MILLISECONDS).read(DataType.TYPE_LOCATION_SAMPLE).build()
        val points = Fitness.getHistoryClient(activity, account).readData(read).result.dataSets[0].dataPoints
        assertEquals(listOf(T0, T0, T0), points.map { it.getStartTime(MILLISECONDS) })
    }

    @Test
    fun getDataReadsEachHistoryTypeOfOtherApps() {
        val points = listOf(
            point(DataType.TYPE_WEIGHT, T0, T0) { setFloatValues(72.5f) },
            point(DataType.TYPE_HEIGHT, T0, T0) { setFloatValues(1.75f) },
            point(DataType.TYPE_HEART_RATE_BPM, T0, T0) { setFloatValues(64f) },
            point(DataType.TYPE_STEP_COUNT_DELTA, T0, T0 + 60_000) { setIntValues(420) },
            point(DataType.TYPE_DISTANCE_DELTA, T0, T0 + 60_000) { setFloatValues(300.5f) },
            point(DataType.TYPE_CALORIES_EXPENDED, T0, T0 + 60_000) { setFloatValues(25f) },
            point(DataType.TYPE_BODY_FAT_PERCENTAGE, T0, T0) { setFloatValues(18.5f) },
            point(DataType.TYPE_BASAL_METABOLIC_RATE, T0, T0) { setFloatValues(1600f) },
            point(HealthDataTypes.TYPE_OXYGEN_SATURATION, T0, T0) { setField(HealthFields.FIELD_OXYGEN_SATURATION, 98f) },
            point(HealthDataTypes.TYPE_BODY_TEMPERATURE, T0, T0) { setField(HealthFields.FIELD_BODY_TEMPERATURE, 36.5f) })
        points.forEach { Fitness.getHistoryClient(otherApp, account).insertData(dataSet(it)) }
        point(DataType.TYPE_WEIGHT, T0 + HOUR * 2, T0 + HOUR * 2) { setFloatValues(99f) }
            .also { Fitness.getHistoryClient(otherApp, account).insertData(dataSet(it)) }

        val expected = mapOf(TYPE_WEIGHT to 72.5, TYPE_HEIGHT to 1.75, TYPE_HEART_RATE to 64.0, TYPE_STEP_COUNT to 420.0,
            TYPE_DISTANCE to 300.5, TYPE_CALORIES to 25_000.0, TYPE_BODY_FAT_PERCENTAGE to 18.5,
            TYPE_BASAL_METABOLIC_RATE to 1600.0, TYPE_OXYGEN_SATURATION to 98.0, TYPE_BODY_TEMPERATURE to 36.5)
        grant(*expected.keys.toTypedArray())
        assertEquals(0, call("setData", mapOf(KEY_TYPE to TYPE_WEIGHT, KEY_DATA to """[{"start_time":$T0,"end_time":$T0,"value":80.0}]""")).value)
        expected.forEach { (type, value) ->
            val result = getData(type)
            assertEquals(type, result.getString(KEY_TYPE))
            val data = result.getJSONArray(KEY_DATA)
            assertEquals(type, 1, data.length())
            assertEquals(type, value, data.getJSONObject(0).getDouble(KEY_VALUE), 0.001)
            assertEquals(T0, data.getJSONObject(0).getLong(KEY_START_TIME))
        }
        assertEquals("step_count", getData(TYPE_STEP_COUNT).getJSONArray(KEY_DATA).getJSONObject(0).getString(KEY_TYPE))
    }

    @Test
    fun getDataTotalsEachActivitySession() {
        insertSession("running",
            dataSet(point(DataType.TYPE_ACTIVITY_SEGMENT, T0, T0 + HOUR) { setIntValues(8) }),
            dataSet(point(DataType.TYPE_STEP_COUNT_DELTA, T0, T0 + 60_000) { setIntValues(500) },
                point(DataType.TYPE_STEP_COUNT_DELTA, T0 + 60_000, T0 + 120_000) { setIntValues(700) }),
            dataSet(point(DataType.TYPE_CALORIES_EXPENDED, T0, T0 + HOUR) { setFloatValues(60f) }),
            dataSet(point(DataType.TYPE_DISTANCE_DELTA, T0, T0 + HOUR) { setFloatValues(1500f) }))
        insertSession("sleep", dataSet(point(DataType.TYPE_SLEEP_SEGMENT, T0, T0 + HOUR) { setIntValues(4) }))

        grant(TYPE_ACTIVITY, TYPE_DISTANCE)
        val result = getData(TYPE_ACTIVITY)
        assertEquals(TYPE_ACTIVITY, result.getString(KEY_TYPE))
        val item = result.getJSONArray(KEY_DATA).let { assertEquals(1, it.length()); it.getJSONObject(0) }
        assertEquals(TYPE_ACTIVITY, item.getString(KEY_TYPE))
        assertEquals(T0 + HOUR, item.getLong(KEY_END_TIME))
        val value = JSONObject(item.getString(KEY_VALUE))
        assertEquals(13, value.getInt("sportType"))
        assertEquals(1200, value.getInt("steps"))
        assertEquals(1500.0, value.getDouble("distance"), 0.001)
        assertEquals(60.0, value.getDouble("calories"), 0.001)
    }

    @Test
    fun getDataReadsSleepSegmentsOrTheWholeSession() {
        insertSession("sleep", dataSet(point(DataType.TYPE_SLEEP_SEGMENT, T0, T0 + HOUR / 2) { setIntValues(5) },
            point(DataType.TYPE_SLEEP_SEGMENT, T0 + HOUR / 2, T0 + HOUR) { setIntValues(6) }))
        grant(TYPE_SLEEP)
        val segments = getData(TYPE_SLEEP).getJSONArray(KEY_DATA)
        assertEquals(listOf(5, 6), (0 until segments.length()).map { segments.getJSONObject(it).getInt(KEY_VALUE) })
        assertEquals(TYPE_SLEEP, segments.getJSONObject(0).getString(KEY_TYPE))

        val day = T0 + 24 * HOUR
        val session = Session.Builder().setIdentifier("night").setActivity("sleep")
            .setStartTime(day, MILLISECONDS).setEndTime(day + HOUR, MILLISECONDS).build()
        Fitness.getSessionsClient(otherApp, account).insertSession(SessionInsertRequest.Builder().setSession(session).build())
        val whole = getData(TYPE_SLEEP, day, day + HOUR).getJSONArray(KEY_DATA).getJSONObject(0)
        assertEquals(4, whole.getInt(KEY_VALUE))
        assertEquals(day + HOUR, whole.getLong(KEY_END_TIME))
    }

    @Test
    fun getDataWithoutAccessFailsAndTakesBackTheAccessHeld() {
        fun read(type: String) = call("getData", mapOf(KEY_REQUEST_PARAMS to """{"type":"$type","start_time":$T0,"end_time":${T0 + HOUR}}""")).value as String
        val signIn = "ApiException: 4: The user must be signed in to make this API call."
        assertTrue(read(TYPE_WEIGHT).let { it.startsWith("error GoogleFitDataReader: getHistoricalData: ") && it.endsWith(signIn) })
        grant(TYPE_WEIGHT)
        assertEquals(0, getData(TYPE_WEIGHT).getJSONArray(KEY_DATA).length())
        assertTrue(read(TYPE_SLEEP).let { it.startsWith("error GoogleFitDataReader: getSessionData: ") && it.endsWith(signIn) })
        assertEquals(false, hasPermissions(TYPE_WEIGHT))
        assertTrue(read(TYPE_WEIGHT).endsWith(signIn))
    }

    @Test
    fun badRequestsGiveTheCodesErrors() {
        assertEquals("error GoogleFitFacade: type bogus is not supported",
            call("setData", mapOf(KEY_TYPE to "bogus", KEY_DATA to "[]")).value)
        assertEquals("error GoogleFitFacade: unknown type",
            call("getData", mapOf(KEY_REQUEST_PARAMS to """{"type":"bogus","start_time":1,"end_time":2}""")).value)
        assertTrue((call("getData", mapOf(KEY_REQUEST_PARAMS to "{not json")).value as String).startsWith("error GoogleFitFacade: "))
        assertEquals("error GoogleFitFacade: types is not defined", call("hasPermissions", emptyMap<String, Any>()).value)
        assertEquals("error GoogleFitDataWriter: Writing historical data is failed: request is not created",
            call("setData", mapOf(KEY_TYPE to TYPE_WEIGHT, KEY_DATA to "[]")).value)
        assertEquals("error GoogleFitDataWriter: Writing historical data is failed: 4: The user must be signed in to make this API call.",
            call("setData", mapOf(KEY_TYPE to TYPE_WEIGHT, KEY_DATA to """[{"start_time":$T0,"end_time":$T0,"value":80.0}]""")).value)
        assertEquals("error GoogleFitDataWriter: session saving is failed",
            call("setData", mapOf(KEY_TYPE to TYPE_SLEEP, KEY_DATA to "[]")).value)
        assertEquals("notImplemented", call("getSteps").value)
    }

    @Test
    fun detachingFromTheActivityRemovesTheResultListenersAndTheFacade() {
        val binding = engine.plugins.activityPluginBinding
        assertTrue(binding.onRequestPermissionsResult(1, arrayOf(AR), intArrayOf(PackageManager.PERMISSION_GRANTED)))
        engine.plugins.detachFromActivity()
        assertFalse(binding.onRequestPermissionsResult(1, arrayOf(AR), intArrayOf(PackageManager.PERMISSION_GRANTED)))
        assertEquals("notImplemented", call("connect").value)
    }

    private companion object {
        const val AR = Manifest.permission.ACTIVITY_RECOGNITION
        const val OTHER = "com.example.other_fitness_app"
        const val T0 = 1_700_000_000_000L
        const val HOUR = 3_600_000L
    }
}
