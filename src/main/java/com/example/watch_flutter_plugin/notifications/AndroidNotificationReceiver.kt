/*
 * Receives in-app broadcasts carrying a type byte, title and text and passes them to
 * WatchManager.sendNotification, skipping repeats. register builds an instance, registers it
 * non-exported on the WatchManager's context and returns it. onReceive acts only on its own action
 * and drops a message whose non-null title and text match the last one sent within 3000 ms.
 */
package com.example.watch_flutter_plugin.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import com.example.watch_flutter_plugin.WatchManager

@Deprecated("Not used for now")
class AndroidNotificationReceiver(private val watchManager: WatchManager) : BroadcastReceiver() {

    companion object {
        /**
         * Milliseconds, compared against System.currentTimeMillis().
         */
        const val REPEATED_NOTIFICATION_TIMEOUT = 3000
        const val ACTION_SEND_NOTIFICATION_TO_WATCH = "dorriRo.SEND_NOTIFICATION_TO_WATCH"
        const val EXTRA_TYPE = "dorriRo.EXTRA_TYPE"
        const val EXTRA_TITLE = "dorriRo.EXTRA_TITLE"
        const val EXTRA_TEXT = "dorriRo.EXTRA_TEXT"

        /**
         * Companion fields, so the repeat filter is shared by every registered instance.
         */
        private var lastNotificationTimeStamp: Long = 0
        private var lastNotificationTitle: String? = null
        private var lastNotificationText: String? = null

        fun register(watchManager: WatchManager) : AndroidNotificationReceiver {
            val intentFilter = IntentFilter().apply {
                addAction(ACTION_SEND_NOTIFICATION_TO_WATCH)
            }
            // Each call registers a new receiver instance on the WatchManager's context; it is
            // returned for unregisterReceiver. Not exported: only the app itself can send to it.
            val receiver = AndroidNotificationReceiver(watchManager)
            ContextCompat.registerReceiver(watchManager.context, receiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
            return receiver
        }
    }

    override fun onReceive(context: Context, intent: Intent) {

        if (intent.action == ACTION_SEND_NOTIFICATION_TO_WATCH) {

            // A missing type extra becomes -1 and is passed on unchanged.
            val type: Byte = intent.getByteExtra(EXTRA_TYPE, -1)
            val title: String? = intent.getStringExtra(EXTRA_TITLE)
            val text: String? = intent.getStringExtra(EXTRA_TEXT)

            // Example: same title and text sent at t=10000 and again at t=12000: 10000 > 12000 -
            // 3000 = 9000, so it returns; at t=13500 it is sent.
            if (lastNotificationTimeStamp > System.currentTimeMillis() - REPEATED_NOTIFICATION_TIMEOUT
                    && title != null && title == lastNotificationTitle
                    && text != null && text == lastNotificationText
            ) {
                return
            }

            watchManager.sendNotification(type, title ?: "", text ?: "")

            // Recorded only after a send, so the window counts from the last forwarded message.
            lastNotificationTimeStamp = System.currentTimeMillis()
            lastNotificationTitle = title
            lastNotificationText = text

        }


    }

}
