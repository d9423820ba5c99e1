/*
 * Exercises WatchPlugin on the htsmart device input through the app's own engine. It covers
 * scanning, connecting, settings, realtime readings and connection streams. It also covers the
 * phone-side sources that forward to the watch: the notification listener, the SMS inbox, incoming
 * calls and the app's own broadcast. Device events go in through DeviceInput.send, method calls
 * through invokeMethod, and streams through the engine's dartExecutor with a Sink that records
 * everything. What reached the watch is read from the wristband manager's received list, so each
 * forwarding test compares the exact JSON sent.
 */
package com.example.watch_flutter_plugin

import android.Manifest
import android.app.Notification
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.UserHandle
import android.provider.Settings
import android.service.notification.StatusBarNotification
import android.telephony.TelephonyManager
import com.example.watch_flutter_plugin.notifications.AndroidNotificationListenerService
import com.example.watch_flutter_plugin.notifications.AndroidNotificationReceiver
import com.htsmart.wristband2.WristbandApplication
import com.yucheng.ycbtsdk.YCBTClient
import devices.DeviceInput
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import testing.idle
import testing.invokeMethod
import java.time.Duration

/** The watch jobs through the plugin's channels as the app registers them, on the htsmart stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = FlutterApp::class)
class WatchPluginTest {
    private lateinit var engine: FlutterEngine

    /**
     * Records every stream callback in order. Success values are kept as they are, errors as
     * "error <code> <message>", and the end of stream as "end", so assertions can compare plain
     * strings.
     */
    private class Sink : EventChannel.EventSink {
        val events = mutableListOf<Any?>()
        override fun success(event: Any?) { events.add(event) }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { events.add("error $errorCode $errorMessage") }
        override fun endOfStream() { events.add("end") }
    }

    @Before
    fun startApp() {
        engine = startWatchApp()
    }

    private fun call(method: String, arguments: Any? = null): Any? {
        val reply = engine.invokeMethod(WatchPlugin.CHANNEL_NAME, method, arguments)
        // The reply's value stays "none" until the call answers, and idle keeps running the looper
        // until that changes.
        idle { reply.value != "none" }
        return reply.value
    }

    private fun listen(channel: String, arguments: Any? = null) = Sink().also {
        // The test fails here unless listen reports success.
        assertTrue(engine.dartExecutor.listen(channel, arguments, it))
        idle()
    }

    private fun device(event: String, json: String? = null) {
        DeviceInput.send("htsmart", event, json)
        idle()
    }

    /**
     * An htsmart watch that the plugin supports; connection carries the same mac and name plus the
     * user profile.
     */
    private val watch = """{"mac":"C4:11:22:33:44:55","name":"HATRIA-1","rssi":-60,"version":{"app":"V1.0.0045","project":"PRJ2025"}}"""
    private val connection = mapOf("deviceMac" to "C4:11:22:33:44:55", "deviceName" to "HATRIA-1", "userId" to 7,
        "bindOrLogin" to true, "gender" to true, "age" to 30, "height" to 175.0, "weight" to 70.0)

    private fun connect(): JSONObject {
        device("watch", watch)
        return JSONObject(call("connectToDevice", connection) as String)
    }

    @Test
    fun scanDevicesSendsEachSupportedWatchOnce() {
        // A device with another name is announced first, and it must never reach the scan stream.
        device("watch", """{"mac":"AA:00:00:00:00:01","name":"Speaker","rssi":-40}""")
        device("watch", watch)
        val sink = listen("scanDevices")
        // The filter matches both the AA device and the watch, so a count of 1 shows the other
        // device was left out.
        val htsmart = { sink.events.map { JSONObject(it as String) }.filter { it.getString("macAddress").matches(Regex("(AA|C4).*")) } }
        idle { htsmart().isNotEmpty() }
        // Announcing the same watch again while scanning must not add a second event.
        device("watch", watch)
        val found = htsmart()
        assertEquals(1, found.size)
        assertEquals("C4:11:22:33:44:55", found[0].getString("macAddress"))
        assertEquals(-60, found[0].getInt("rssi"))
        assertEquals(null, call("stopScanDevices"))
    }

    @Test
    fun scanMergesBothScannersAndConnectChoosesTheAdapterByName() {
        device("watch", watch)
        // A yucheng E86 is announced as well, and both watches must show up in one scan stream.
        DeviceInput.send("yucheng", "watch", """{"mac":"D0:00:00:00:00:02","name":"E86","rssi":-70}""")
        val sink = listen("scanDevices")
        idle { sink.events.size >= 2 }
        assertEquals(setOf("HATRIA-1", "E86"), sink.events.map { JSONObject(it as String).getString("name") }.toSet())
        // Connecting by the E86 name goes to the yucheng adapter, so the htsmart wristband manager
        // stays disconnected.
        val state = JSONObject(call("connectToDevice", connection + mapOf("deviceMac" to "D0:00:00:00:00:02", "deviceName" to "E86")) as String)
        assertEquals(1, state.getInt("state"))
        assertEquals("E86", JSONObject(call("getConnectedDevice") as String).getString("name"))
        assertEquals(false, WristbandApplication.getWristbandManager().isConnected)
    }

    @Test
    fun scanErrorReachesTheStream() {
        val sink = listen("scanDevices")
        // A watch found after the listen shows that the scan is running.
        device("watch", watch)
        idle { sink.events.any { (it as String).contains("HATRIA-1") } }
        // The scan error arrives on the stream with the error code error-scan-devices and the
        // device's message.
        device("scanError", """{"message":"bluetooth off"}""")
        idle { sink.events.contains("error error-scan-devices bluetooth off") }
        assertTrue(sink.events.contains("error error-scan-devices bluetooth off"))
    }

    @Test
    fun connectToDeviceConnectsAndSavesTheWatch() {
        assertEquals(false, call("isConnected"))
        // Before any connection nothing is saved, so getConnectedDevice answers null.
        assertNull(call("getConnectedDevice"))
        val state = connect()
        assertEquals(1, state.getInt("state"))
        assertEquals("C4:11:22:33:44:55", state.getJSONObject("watch").getString("macAddress"))
        assertEquals(true, call("isConnected"))
        assertEquals("HATRIA-1", JSONObject(call("getConnectedDevice") as String).getString("name"))
        assertEquals(true, call("disconnectDevice"))
        assertEquals(false, call("isConnected"))
    }

    @Test
    fun aWatchThatDoesNotAnswerTimesOut() {
        // No watch is announced, so the connect attempt waits; only after 15 s of looper time does
        // it answer, with state 3.
        val reply = engine.invokeMethod(WatchPlugin.CHANNEL_NAME, "connectToDevice", connection)
        idle()
        assertEquals("none", reply.value)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        assertEquals(3, JSONObject(reply.value as String).getInt("state"))
    }

    @Test
    fun settingsRoundTrip() {
        connect()
        // The announced app version V1.0.0045 and project PRJ2025 read back as "V00.45   2025".
        assertEquals("V00.45   2025", call("getWristbandVersion"))
        assertEquals(null, call("setUnits", mapOf("isImperial" to true, "isFahrenheit" to false)))
        assertEquals("""{"isImperial":true,"isFahrenheit":false}""", call("getUnits"))
        assertEquals(null, call("setHand", true))
        assertEquals(true, call("getHand"))
        assertEquals(null, call("findWatch"))
        // findWatch answers null and leaves a message containing "find" on the wristband.
        assertTrue(WristbandApplication.getWristbandManager().received.any { it.contains("\"find\"") })
    }

    @Test
    fun heartRateRealtimeSendsTheReadings() {
        connect()
        val sink = listen("startHeartRateRealtime")
        // A single realtime reading of heart rate, oxygen, blood pressure and respiratory rate;
        // the first stream event carries its values.
        device("healthy", """{"heartRate":72,"oxygen":98,"diastolicPressure":80,"systolicPressure":120,"respiratoryRate":16}""")
        idle { sink.events.isNotEmpty() }
        val reading = JSONObject(sink.events[0] as String)
        assertEquals(72, reading.getInt("heartRate"))
        assertEquals(120, reading.getInt("systolicPressure"))
        assertEquals(null, call("stopHeartRateRealtime"))
    }

    @Test
    fun connectionStateStreamsReportConnectAndDisconnect() {
        device("watch", watch)
        // The state stream takes the connection map as its argument and reports state 1 once
        // connected.
        val connecting = listen("connectToDeviceStateStream", connection)
        idle { connecting.events.isNotEmpty() }
        assertEquals(1, JSONObject(connecting.events.last() as String).getInt("state"))
        val status = listen("connectedDeviceStatus")
        // The disconnect event makes the status stream report state 3.
        device("disconnect")
        idle { status.events.isNotEmpty() }
        assertEquals(3, JSONObject(status.events.last() as String).getInt("state"))
    }

    /**
     * The messages the htsmart wristband manager received, in order, as JSON strings.
     */
    private val received get() = WristbandApplication.getWristbandManager().received

    private fun postNotification(packageName: String, title: String, text: String) {
        val app = RuntimeEnvironment.getApplication()
        val notification = Notification.Builder(app, "chat").setContentTitle(title).setContentText(text).build()
        // Creates the listener service and hands it a posted notification for the given package,
        // as the system would.
        Robolectric.buildService(AndroidNotificationListenerService::class.java).create().get().onNotificationPosted(
            StatusBarNotification(packageName, packageName, 1, null, 0, 0, notification, UserHandle.getUserHandleForUid(0), null, 0L))
        idle()
    }

    @Test
    fun phoneNotificationsReachTheWatchAsTheConfigAllows() {
        // Every supported type is on after the plugin attaches.
        assertEquals(true, JSONObject(call("getNotificationsConfig") as String).getJSONObject("config").getBoolean("12"))
        connect()
        // Turns type 12 off and type 18 on; getNotificationsConfig then shows exactly these two
        // keys.
        assertEquals(null, call("setNotificationsConfig", mapOf("config" to mapOf(12 to false, 18 to true))))
        assertEquals("""{"config":{"12":false,"18":true}}""", call("getNotificationsConfig"))
        postNotification("com.whatsapp", "Ann", "lunch?")
        postNotification("org.telegram.messenger", "Bob", "hi")
        // Only the second notification reaches the watch, as type 18, with its title as name and
        // its text as content.
        assertEquals(listOf("""{"device":"htsmart","received":"notification","data":{"type":18,"name":"Bob","content":"hi"}}"""), received)
    }

    @Test
    fun notificationListenerPermission() {
        val app = RuntimeEnvironment.getApplication()
        assertEquals(false, call("checkAndroidNotificationListenerEnabled"))
        // The listener counts as enabled once the service's component appears in the secure
        // setting enabled_notification_listeners.
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
            "${app.packageName}/${AndroidNotificationListenerService::class.java.name}")
        assertEquals(true, call("checkAndroidNotificationListenerEnabled"))
        assertEquals(null, call("openAndroidNotificationListenerPermissions"))
        // Opening the permissions starts an activity with the notification listener settings
        // action.
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }

    /**
     * Answers every query with one unread message row and keeps each cursor it returns, so the
     * test can check that they were closed.
     */
    class SmsInbox : ContentProvider() {
        private val time = System.currentTimeMillis()
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor =
            MatrixCursor(arrayOf("address", "body", "read", "date")).apply { addRow(arrayOf<Any>("+15550100", "see you", 0, time)) }.also { cursors += it }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
        companion object { val cursors = mutableListOf<Cursor>() }
    }

    @Test
    fun anSmsAndACallReachTheWatch() {
        val app = RuntimeEnvironment.getApplication()
        connect()
        Robolectric.setupContentProvider(SmsInbox::class.java, "sms")
        SmsInbox.cursors.clear()
        // The second change finds the same message: it is not sent again, and each cursor is closed.
        repeat(2) {
            app.contentResolver.notifyChange(Uri.parse("content://sms/inbox"), null)
            idle()
        }
        assertEquals(listOf(true, true), SmsInbox.cursors.map { it.isClosed })
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        // With READ_PHONE_STATE granted, a ringing call state plus a phone-state broadcast
        // carrying a number is forwarded as a type 1 notification with empty content.
        shadowOf(app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).setCallState(TelephonyManager.CALL_STATE_RINGING)
        app.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "+15550199"))
        idle()
        // The message appears once, as type 4, before the call's type 1.
        assertEquals(listOf(
            """{"device":"htsmart","received":"notification","data":{"type":4,"name":"+15550100","content":"see you"}}""",
            """{"device":"htsmart","received":"notification","data":{"type":1,"name":"+15550199","content":""}}"""), received)
    }

    @Test
    fun theNotificationReceiverTakesOnlyTheAppsOwnBroadcasts() {
        val app = RuntimeEnvironment.getApplication()
        connect()
        // Registers the app-wide receiver for the manager, which must be registered as not
        // exported.
        val receiver = AndroidNotificationReceiver.register(WatchManager.getInstance(app))
        val registered = shadowOf(app).registeredReceivers.single { it.broadcastReceiver === receiver }
        assertEquals(Context.RECEIVER_NOT_EXPORTED, registered.flags and Context.RECEIVER_NOT_EXPORTED)
        app.sendBroadcast(Intent(AndroidNotificationReceiver.ACTION_SEND_NOTIFICATION_TO_WATCH)
            .putExtra(AndroidNotificationReceiver.EXTRA_TYPE, 18.toByte()).putExtra(AndroidNotificationReceiver.EXTRA_TITLE, "Bob")
            .putExtra(AndroidNotificationReceiver.EXTRA_TEXT, "hi"))
        idle()
        assertEquals(listOf("""{"device":"htsmart","received":"notification","data":{"type":18,"name":"Bob","content":"hi"}}"""), received)
        // Unregistered so the receiver does not stay registered on the application.
        app.unregisterReceiver(receiver)
    }

    @Test
    fun anAdapterReplacedByTheSavedWatchsIsClosed() {
        DeviceInput.send("yucheng", "disconnect", null)
        connect()
        // An E86 out of range: the attempt stays pending on its SDK.
        val attempt = listen("connectToDeviceStateStream", connection + mapOf("deviceMac" to "E8:6B:00:00:00:27", "deviceName" to "E86"))
        // Cancelling the pending attempt makes its last event report state 2.
        engine.dartExecutor.cancel("connectToDeviceStateStream", null)
        idle()
        assertEquals(2, JSONObject(attempt.events.last() as String).getInt("state"))
        // The saved watch is still the wristband, so the next call goes back to its adapter.
        assertEquals(false, call("isConnected"))
        // The E86 comes in range only after the cancel, and the yucheng SDK must then report
        // connectState 3.
        DeviceInput.send("yucheng", "watch", """{"mac":"E8:6B:00:00:00:27","name":"E86"}""")
        idle()
        assertEquals(3, YCBTClient.connectState())
    }

    @Test
    fun unsupportedMethodsAnswer() {
        connect()
        // changeDial and an unknown method name both answer notImplemented.
        assertEquals("notImplemented", call("changeDial"))
        assertEquals("notImplemented", call("noSuchMethod"))
        // This setting call answers with the error code error-setting-long-site.
        assertEquals("error error-setting-long-site", call("settingHeartMonitor", mapOf("mode" to 1, "intervalTime" to 5)))
    }

    @Test
    fun migrateDataFromNativeAppTurnsTheOldListIntoTheConfig() {
        val app = RuntimeEnvironment.getApplication()
        // Clears the plugin's preferences so the config starts empty.
        app.getSharedPreferences("watch_plugin_prefs", Context.MODE_PRIVATE).edit().clear().commit()
        val nativeApp = app.getSharedPreferences("sp_ble", Context.MODE_PRIVATE)
        nativeApp.edit().putString("NOTIFICATION", "[12,5]").commit()
        // Starts a new app so the plugin attaches again and finds the old NOTIFICATION list.
        startApp()
        val config = JSONObject(call("getNotificationsConfig") as String).getJSONObject("config")
        // The types in the old list, 12 and 5, come out off, while type 4, which is not in the
        // list, stays on.
        assertEquals(listOf(false, false, true), listOf("12", "5", "4").map { config.getBoolean(it) })
        // The old key is removed from the native app's preferences after migrating.
        assertFalse(nativeApp.contains("NOTIFICATION"))
    }
}
