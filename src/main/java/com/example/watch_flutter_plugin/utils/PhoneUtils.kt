/*
 * Ends the current phone call, choosing how by API level. On Android 9 and later it uses
 * TelecomManager.endCall, which needs the ANSWER_PHONE_CALLS permission. Earlier versions go
 * through reflection on TelephonyManager's hidden getITelephony. Any exception, such as a missing
 * method, is caught and printed, so callers get no signal of failure.
 */
package com.example.watch_flutter_plugin.utils

import android.Manifest
import android.content.Context
import android.os.Build
import android.telecom.TelecomManager
import android.telephony.TelephonyManager
import android.util.Log
import java.lang.reflect.Method

object PhoneUtils {
    fun hangUpPhone(context: Context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (PermissionsUtils.checkPermission(context, Manifest.permission.ANSWER_PHONE_CALLS)) {
                    val telecomManager = context.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
                    telecomManager.endCall()
                } else {
                    Log.i(TAG, "ANSWER_PHONE_CALLS permission is not granted to hang up a call")
                }
            } else {
                // Before API 28 the call is ended through the hidden ITelephony interface
                val tm =
                    context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                val method: Method = Class.forName(tm.javaClass.name)
                    .getDeclaredMethod("getITelephony")
                // The getter is not public, so access must be forced before it can be invoked.
                method.isAccessible = true
                // A null interface ends the attempt without any log.
                val telephonyInterface: Any = method.invoke(tm) ?: return
                Class.forName(telephonyInterface.javaClass.name)
                    .getDeclaredMethod("endCall")
                    .invoke(telephonyInterface)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
