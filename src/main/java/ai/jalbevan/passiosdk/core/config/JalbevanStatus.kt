/*
 * Describes the SDK's configuration state; fields are settable only within the module, and the
 * companion factories build a fresh instance for each state.
 */
package ai.jalbevan.passiosdk.core.config

class JalbevanStatus {

    var mode = JalbevanMode.NOT_READY
        internal set
    var missingFiles: List<String>? = null
        internal set
    var debugMessage: String? = null
        internal set
    var activeModels: Int? = null
        internal set
    var error: JalbevanSDKError? = null
        internal set


    /**
     * error is not part of the text, so an error status prints only its mode and debug message.
     */
    override fun toString(): String {
        return "mode: $mode, missingFiles: $missingFiles, debugMessage: $debugMessage, activeModels: $activeModels"
    }

    companion object {
        /**
         * Sets mode to FAILED_TO_CONFIGURE along with the error kind and message; missingFiles and
         * activeModels stay null.
         */
        fun error(errorType: JalbevanSDKError, message: String): JalbevanStatus {
            val status = JalbevanStatus()
            status.mode = JalbevanMode.FAILED_TO_CONFIGURE
            status.error = errorType
            status.debugMessage = message
            return status
        }

        fun configuring(): JalbevanStatus {
            val status = JalbevanStatus()
            status.mode = JalbevanMode.IS_BEING_CONFIGURED
            return status
        }

        fun downloading(): JalbevanStatus {
            val status = JalbevanStatus()
            status.mode = JalbevanMode.IS_AUTO_UPDATING
            return status
        }


    }
}
