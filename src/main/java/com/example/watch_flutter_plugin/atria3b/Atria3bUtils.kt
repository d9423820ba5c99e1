/*
 * The two tables are independent, so 1 reads as Failed as a result code but TimeOut as a
 * connection state.
 */
package com.example.watch_flutter_plugin.atria3b

/**
 * Unmapped codes keep their raw number in the text, so logs still show it.
 */
fun Int.codeToString(): String = when(this) {
    0 -> "OK"
    1 -> "Failed"
    2 -> "TimeOut"
    else -> "Unknown code - $this"
}

fun Int.connectionStateToString(): String = when(this) {
    3 -> "Disconnect"
    1 -> "TimeOut"
    5 -> "Connecting"  //0x05
    6 -> "Connected"  //0x06
    10 -> "ReadWriteOK" //0x0A
    4 -> "Disconnecting" //0x04
    else -> "Unknown connectionState - $this"
}
