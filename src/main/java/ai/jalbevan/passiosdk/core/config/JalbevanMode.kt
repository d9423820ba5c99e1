package ai.jalbevan.passiosdk.core.config

/**
 * Read through JalbevanStatus.mode; a new JalbevanStatus starts at NOT_READY.
 */
enum class JalbevanMode {
    NOT_READY,
    FAILED_TO_CONFIGURE,
    IS_BEING_CONFIGURED,
    IS_AUTO_UPDATING,
    IS_READY_FOR_NUTRITION,
    IS_READY_FOR_DETECTION,
}
