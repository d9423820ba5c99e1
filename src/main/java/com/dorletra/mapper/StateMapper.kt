/*
 * Turns an Int connection state into a name: 0 to 5 are known, so 4 gives STATE_CONNECTING, and
 * any other value gives UNKNOWN.
 */
package com.dorletra.mapper

class StateMapper {
    companion object {
        fun getStateById(id: Int): String {
            return when (id) {
                0 -> "STATE_DISCONNECTED"
                1 -> "STATE_CONNECTED"
                2 -> "STATE_SERVICES_DISCOVERED"
                3 -> "STATE_INDICATION_SUCCESS"
                4 -> "STATE_CONNECTING"
                5 -> "STATE_TIME_OUT"
                else -> "UNKNOWN"
            }
        }
    }
}
