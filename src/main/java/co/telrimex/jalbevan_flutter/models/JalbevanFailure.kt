package co.telrimex.jalbevan_flutter.models

/// Failure object
data class JalbevanFailure(
    val errorCode: JalbevanErrorCodes,
    val errorMessage: String
) {
    /**
     * errorCode is sent as its ordinal, so reordering JalbevanErrorCodes changes what receivers see.
     */
    fun toJson(): MutableMap<String, Any> {
        return mutableMapOf(
            "errorCode" to errorCode.ordinal,
            "errorMessage" to errorMessage
        )
    }

}
