// The start (README): the rest of the phone that the app listens to, played by the host like the
// Dart side: other apps' notifications, the SMS inbox and calls, handed in with
// `device phone <event> [json]`. It holds no app logic: it does what Android does with them.
package host

import android.app.Application
import android.app.Notification
import android.app.Service
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.UserHandle
import android.provider.Settings
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.telephony.TelephonyManager
import devices.DeviceInput
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * service returns the one instance of a service class by name, so the listeners called here are
 * the same ones the app binds.
 */
internal class Phone(private val app: Application, private val service: (String) -> Service) {
    /** The phone's SMS inbox (content://sms), newest first. */
    class SmsInbox : ContentProvider() {
        override fun onCreate() = true
        /**
         * Every query returns all messages, whatever URI, columns, selection or order is asked
         * for. addFirst keeps the newest in the first row.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor =
            MatrixCursor(arrayOf("address", "body", "read", "date")).apply { messages.forEach { addRow(it) } }
        override fun getType(uri: Uri): String? = null
        /**
         * Writes are ignored: insert returns null, and delete and update report 0 rows.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

        companion object {
            /**
             * The list is shared by every instance of the provider; a row is address, body, read
             * flag and time in ms.
             */
            val messages = ArrayDeque<Array<Any?>>()
        }
    }

    private val listenersSetting = "enabled_notification_listeners"

    /** The app's notification listeners (manifest services bound with the listener permission). */
    private fun listeners() = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_SERVICES).services.orEmpty()
        .filter { it.permission == "android.permission.BIND_NOTIFICATION_LISTENER_SERVICE" }.map { it.name }

    fun register() {
        Robolectric.setupContentProvider(SmsInbox::class.java, "sms")
        DeviceInput.register("phone") { event, json -> on(event, JSONObject(json ?: "{}")) }
    }

    private fun on(event: String, data: JSONObject) {
        when (event) {
            // The user grants the app notification access in the settings screen.
            "notificationAccess" -> {
                // The listeners are stored as flattened package/class names joined by colons. Each
                // is then told it is connected, being created first when needed.
                Settings.Secure.putString(app.contentResolver, listenersSetting,
                    listeners().joinToString(":") { ComponentName(app, it).flattenToString() })
                listeners().forEach { (service(it) as NotificationListenerService).onListenerConnected() }
            }
            // Another app posts a notification: the listeners with access get it.
            "notification" -> {
                // An unset setting reads as empty, so before notificationAccess no listener gets
                // anything. package is required, while title and text default to empty.
                val granted = Settings.Secure.getString(app.contentResolver, listenersSetting).orEmpty()
                val notification = Notification.Builder(app, "phone").setContentTitle(data.optString("title"))
                    .setContentText(data.optString("text")).build()
                val pkg = data.getString("package")
                // Each granted listener gets id 1, no tag, uid and pid 0, and the current time as
                // post time.
                listeners().filter { granted.contains(ComponentName(app, it).flattenToString()) }.forEach {
                    (service(it) as NotificationListenerService).onNotificationPosted(StatusBarNotification(pkg, pkg, 1, null, 0, 0,
                        notification, UserHandle.getUserHandleForUid(0), null, System.currentTimeMillis()))
                }
            }
            // An SMS arrives in the inbox.
            "sms" -> {
                SmsInbox.messages.addFirst(arrayOf(data.getString("address"), data.getString("body"), 0, System.currentTimeMillis()))
                app.contentResolver.notifyChange(Uri.parse("content://sms/inbox"), null)
            }
            // The call state changes: "ringing" (with "number"), "offhook" or "idle".
            "call" -> {
                // ringing and offhook map to their call states, and anything else to idle. The
                // broadcast's EXTRA_STATE is the given word in upper case, e.g. RINGING. A missing
                // number is sent as an empty string.
                val state = when (data.getString("state")) {
                    "ringing" -> TelephonyManager.CALL_STATE_RINGING
                    "offhook" -> TelephonyManager.CALL_STATE_OFFHOOK
                    else -> TelephonyManager.CALL_STATE_IDLE
                }
                val number = data.optString("number")
                shadowOf(app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).setCallState(state, number)
                app.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                    .putExtra(TelephonyManager.EXTRA_STATE, data.getString("state").uppercase())
                    .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number))
            }
            else -> throw IllegalArgumentException("phone has no event $event")
        }
    }
}
