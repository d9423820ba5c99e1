/*
 * Declares module-internal constants: hexadecimal data-type codes whose names echo their hex
 * digits, and one key-code value named for hanging up a phone call.
 */
package com.example.watch_flutter_plugin.atria20

internal const val AT20_DATA_TYPE_0 = 0x00
internal const val AT20_DATA_TYPE_1 = 0x01
internal const val AT20_DATA_TYPE_6 = 0x06
internal const val AT20_DATA_TYPE_60 = 0x60
internal const val AT20_DATA_TYPE_40 = 0x40
internal const val AT20_DATA_TYPE_61 = 0x61
internal const val AT20_DATA_TYPE_15 = 0x15

internal const val AT20_DATA_TYPE_6a = 0x6A
internal const val AT20_DATA_TYPE_6b = 0x6B

internal const val AT20_DATA_TYPE_19 = 0x19

internal const val AT20_KEY_CODE_PHONE_HANG_UP = 9
