/*
 * Turns phone state broadcasts into watch notifications. onReceive reads the current call state
 * from TelephonyManager and maps ringing, off-hook and idle to types 1, 2 and 3. For ringing it
 * looks up the caller's number in the contacts, falls back to the raw number, and skips the same
 * caller within 15 s. It then sends the type with the caller name as title, or an empty title for
 * the other states.
 */
package com.example.watch_flutter_plugin.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager
import android.util.Log
import com.example.watch_flutter_plugin.WatchManager
import com.example.watch_flutter_plugin.utils.ContactsUtils
import com.example.watch_flutter_plugin.utils.TAG

class PhoneCallsReceiver : BroadcastReceiver() {

    companion object {
        /**
         * Milliseconds; the window for ignoring a repeated ring from the same caller.
         */
        const val REPEATED_CALLS_TIMEOUT = 15000
        /**
         * Companion fields, shared across receiver instances in the process.
         */
        private var lastCallStamp = 0L
        private var lastCallName = ""
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != TelephonyManager.ACTION_PHONE_STATE_CHANGED) return

        val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // 1: incoming call, 2: answered, 3: hung up
        var type = -1
        Log.i(TAG, "Message notification: phone call callState: ${telephony.callState}")

        var incomingName = ""

        // The state comes from TelephonyManager at the moment of delivery, not from the intent's
        // extras.
        when(telephony.callState) {
            TelephonyManager.CALL_STATE_RINGING -> {
                type = 1
                // With no number extra the name starts empty, which is then used as the lookup
                // key.
                incomingName = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER) ?: ""
                incomingName = ContactsUtils.getContactName( context,incomingName) ?: incomingName //Try to query based on the phone number, and return the phone number without a result

                // Example: the same name rang at t=100000 and rings again at t=110000: 100000 >
                // 110000 - 15000 = 95000, so it returns without sending.
                if (lastCallStamp > System.currentTimeMillis() - REPEATED_CALLS_TIMEOUT && incomingName == lastCallName) return

                lastCallStamp = System.currentTimeMillis()
                lastCallName = incomingName
            }

            TelephonyManager.CALL_STATE_OFFHOOK -> {
                type = 2
                incomingName = ""
                Log.i(TAG, "Phone Answer incomingName: $incomingName")
            }

            TelephonyManager.CALL_STATE_IDLE -> {
                type = 3
                incomingName = ""
                Log.i(TAG, "Phone hang up")
            }

        }

        Log.i(TAG, "Message notification: incomingName: $incomingName")

        // A ring with neither a number nor a contact name sends nothing, though its timestamp was
        // already recorded above.
        if (type == 1 && incomingName.isEmpty()) return //No incoming caller's name

        Log.i(TAG, "Message notification: call received：title：$incomingName")

        WatchManager.getInstance(context).sendNotification(
                type = type.toByte(),
                title = incomingName,
                text = ""
        )
    }
}
