package co.telrimex.jalbevan_flutter.models

/// Error codes of the plugin
enum class  JalbevanErrorCodes {
    /// No error
    NO_ERROR,

    /// PlatformException
    PLATFORM_EXCEPTION,

    /// Other error
    OTHER,

    /**
     * Codes are sent by ordinal in JalbevanFailure.toJson, so keep entry order unchanged.
     */
    FILES_MISSING,

    JALBEVAN_SDK_IS_NOT_READY,

    FAILED_TO_CONFIGURE,

    /// Dismissed by user
    DISMISSED_BY_USER,
}
