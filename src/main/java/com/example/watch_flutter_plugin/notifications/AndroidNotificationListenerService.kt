/*
 * Forwards posted notifications from recognised apps to the watch, and on creation makes the
 * system rebind the listener and checks 30 s later whether it reconnected. onCreate creates
 * Preferences, then, if the app already has listener access, clears the stored "connected" flag,
 * schedules a main-looper check and toggles this component off and on. onListenerConnected sets
 * that flag back to true, which the delayed check reads. onNotificationPosted maps the package to
 * a type byte via AppNameUtils, drops unsupported packages and rapid repeats, and passes the rest
 * to WatchManager.sendNotification.
 */
package com.example.watch_flutter_plugin.notifications

import android.app.Notification
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import com.example.watch_flutter_plugin.WatchManager
import com.example.watch_flutter_plugin.storage.Preferences
import com.example.watch_flutter_plugin.utils.TAG

class AndroidNotificationListenerService : NotificationListenerService() {

    /**
     * Assigned in onCreate, which the framework runs before the listener callbacks that also use
     * it.
     */
    private lateinit var storage: Preferences

    override fun onCreate() {
        super.onCreate()
        Log.i(TAG, "onCreate()")
        storage = Preferences(this)
        // Restart notification listening and check the result after 30s
        if (isNotificationListenerEnabled(this)) {
            startNotificationListenerService()
        }
    }

    private fun startNotificationListenerService() {
        Log.i(TAG, "Message notification: restart message notification and start timing")
        // Cleared before the toggle so that a true value seen by the later check can only come
        // from an onListenerConnected call made after this point.
        storage.setAndroidNotificationListenerState(false)

        // A new Handler on the main looper carries one message, delayed 30000 ms; the check runs
        // on the main thread whenever it fires.
        object : Handler(Looper.getMainLooper()) { //Listen for start timer
            override fun handleMessage(msg: Message) {
                if (msg.what == CHECK_NOTIFICATION_LISTENER_MESSAGE_CODE) {
                    // Drops any other pending messages with the same code on this handler, so the
                    // check acts once.
                    removeMessages(CHECK_NOTIFICATION_LISTENER_MESSAGE_CODE)
                    if (!storage.getAndroidNotificationListenerState()) {

                        Log.i(TAG, "Message notification: restart message notification failed, a pop-up prompts to restart the phone")
                        showNotificationRebootDialog()
                    } else {
                        Log.i(TAG, "Message notification: successful restart message notification")
                    }
                }
            }
        }.sendEmptyMessageDelayed(CHECK_NOTIFICATION_LISTENER_MESSAGE_CODE, CHECK_NOTIFICATION_LISTENER_DELAY_MILLIS)
        val thisComponent = ComponentName(this, AndroidNotificationListenerService::class.java) //Restartable service
        // Disable first, then enable: the enable call comes last, so the component ends enabled,
        // and DONT_KILL_APP keeps the app process running across both changes.
        packageManager.setComponentEnabledSetting(
                thisComponent,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, //Do not enable
                PackageManager.DONT_KILL_APP // No need to kill the program, only disable this service
        )

        packageManager.setComponentEnabledSetting(
                thisComponent,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, //Enable
                PackageManager.DONT_KILL_APP // No need to kill the program, only enable this service
        )
    }

    private fun showNotificationRebootDialog() {
    }

    companion object {
        /**
         * 30 * 1000 = 30000 ms.
         */
        const val CHECK_NOTIFICATION_LISTENER_DELAY_MILLIS = (30 * 1000).toLong()
        const val CHECK_NOTIFICATION_LISTENER_MESSAGE_CODE = 10

        /**
         * Companion fields, so the duplicate filter is shared by every instance of the service
         * within the process.
         */
        private var lastPackName: String? = null
        private var lastTitle: String? = null
        private var lastText: String? = null
        private var lastTimeStamp: Long = 0

        fun isNotificationListenerEnabled(context: Context): Boolean = NotificationManagerCompat.getEnabledListenerPackages(context).contains(context.packageName)
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        super.onNotificationPosted(sbn)
        val packName = sbn.packageName

        val extras = sbn.notification.extras
        val notificationDataType = AppNameUtils.getNotificationDataTypeByPackageName(packName)
        // Either extra may be missing, giving null.
        val title: String? = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()
        val text: String? = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()

        Log.i(TAG, "onNotificationPosted type:${notificationDataType}, title:$title, text:$text")

        // -1: package is not a supported app
        if (notificationDataType.toInt() == -1) return

        // Example: identical package, title and text forwarded at t=1000 and posted again at
        // t=1400: 1000 > 1400 - 500 = 900, so it is dropped; at t=1600 it passes. A null title or
        // text never counts as a repeat.
        if (lastPackName == packName && lastTitle != null && lastTitle == title && lastText != null && lastText == text && lastTimeStamp > System.currentTimeMillis() - 500) {
            Log.i(TAG, "Message notification: notifications from the same package name in a short time, and the title and text are the same, do not process")
            return
        }

        Log.i(this::class.java.name, "Message notification: received notification, package name:$packName，type：${notificationDataType}，title：$title，text：$text")

        // Updated only for forwarded notifications, so the 500 ms window runs from the last one
        // sent.
        lastTimeStamp = System.currentTimeMillis()
        lastPackName = packName
        lastTitle = title
        lastText = text

        WatchManager.getInstance(applicationContext).sendNotification(
                type = notificationDataType,
                title = title ?: "",
                text = text ?: ""
        )
    }

    override fun onListenerConnected() {
        super.onListenerConnected()

        Log.i(TAG, "Message notification: system reply received: information can be received！！！")
        // This is the value the 30 s check reads.
        storage.setAndroidNotificationListenerState(true)
    }

}
