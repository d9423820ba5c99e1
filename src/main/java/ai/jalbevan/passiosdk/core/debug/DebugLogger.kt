/*
 * Process-wide text log: each entry adds tag, millisecond timestamp and message on its own line.
 */
package ai.jalbevan.passiosdk.core.debug

object DebugLogger {
    var log: String = ""
        private set
    private var firstImage = false

    fun addDebugLog(tag: String, message: String) {
        log += "$tag[${System.currentTimeMillis()}] - $message" + "\n"
    }

    fun clearLog() {
        log = ""
    }

}
