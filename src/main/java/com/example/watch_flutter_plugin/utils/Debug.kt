/*
 * Prints the current call stack to standard output between two debug log lines, by throwing and
 * catching an exception to capture its trace.
 */
package com.example.watch_flutter_plugin.utils

import android.util.Log

object Debug {
    fun logStackTrace(message: String? = null) {
        Log.d(TAG, "[DEBUG]  STACKTRACE: -- ${message ?: ""} --")
        try {
            throw Exception()
        } catch (e: Exception) {

            // Drop this method's own frame from the printed trace
            val newTrace = e.stackTrace.toMutableList().apply {
                removeAt(0)
            }

            e.stackTrace = newTrace.toTypedArray()
            // The trace goes to System.out, not through Log.
            e.printStackTrace(System.out)
            Log.d(TAG, "[DEBUG]  STACKTRACE END")
        }
    }
}
