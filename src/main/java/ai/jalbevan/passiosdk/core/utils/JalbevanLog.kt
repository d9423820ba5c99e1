/*
 * The mode is process-wide: starting from 0, whatever setupMode stores applies to every later d
 * and i call from any caller.
 */
package ai.jalbevan.passiosdk.core.utils

import android.util.Log

/**
 * The SDK's log: errors always go to the Android log, debug and info messages only once a debug
 * mode other than 0 is set up.
 */
object JalbevanLog {

    private var debugMode = 0

    fun setupMode(mode: Int) {
        debugMode = mode
    }

    fun d(tag: String, message: String) {
        if (debugMode != 0) Log.d(tag, message)
    }

    fun i(tag: String, message: String) {
        if (debugMode != 0) Log.i(tag, message)
    }

    fun e(tag: String, message: String) {
        Log.e(tag, message)
    }
}
