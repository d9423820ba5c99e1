/*
 * Turns an Int settings status code into a fixed upper-case name through a single when expression
 * in a companion object, so no instance is needed.
 */
package com.dorletra.mapper

class SettingsStatusMapper {
    companion object {
        /**
         * Codes 0 to 25 each map to exactly one name; for example, 18 gives HISTORY_SEND_OVER,
         * while 26, -1 or any other value falls through to UNKNOWN instead of throwing.
         */
        fun getSettingsStatusById(id: Int): String {
            return when (id) {
                0 -> "NORMAL"
                1 -> "LOW_POWER"
                2 -> "LOW_VOLTAGE"
                3 -> "ERROR"
                4 -> "TIME_OUT"
                5 -> "UNSTABLE"
                6 -> "SET_UNIT_SUCCESS"
                7 -> "SET_UNIT_FAILED"
                8 -> "SET_TIME_SUCCESS"
                9 -> "SET_TIME_FAILED"
                10 -> "SET_USER_SUCCESS"
                11 -> "SET_USER_FAILED"
                12 -> "UPDATE_USER_LIST_SUCCESS"
                13 -> "UPDATE_USER_LIST_FAILED"
                14 -> "UPDATE_USER_SUCCESS"
                15 -> "UPDATE_USER_FAILED"
                16 -> "NO_HISTORY"
                17 -> "HISTORY_START_SEND"
                18 -> "HISTORY_SEND_OVER"
                19 -> "NO_MATCH_USER"
                20 -> "ADC_MEASURED_ING"
                21 -> "ADC_ERROR"
                22 -> "REQUEST_DISCONNECT"
                23 -> "SET_DID_SUCCESS"
                24 -> "SET_DID_FAILED"
                25 -> "DATA_SEND_END"
                else -> "UNKNOWN"
            }
        }
    }
}
