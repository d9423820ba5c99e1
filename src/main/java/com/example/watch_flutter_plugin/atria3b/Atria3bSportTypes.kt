/*
 * Integer sport codes from 0x01 to 0x0c, with no 0x05 entry; NOT_SUPPORTED is -1, which lies
 * outside that range.
 */
package com.example.watch_flutter_plugin.atria3b

object Atria3bSportTypes {
    const val RUNNING: Int = 0x01
    const val SWIMMING: Int = 0x02
    const val CYCLING: Int = 0x03
    const val FITNESS: Int = 0x04  //造型

    const val SKIPPING_ROPE: Int = 0x06  //跳绳
    const val BASKETBALL: Int = 0x07
    const val WALKING: Int = 0x08

    const val BADMINTON: Int = 0x09
    const val FOOTBALL: Int = 0x0a

    const val MOUNTAINEERING: Int = 0x0b
    const val TABLE_TENNIS: Int = 0x0c

    const val NOT_SUPPORTED: Int = -0x1
}
