package com.dorriro.connected_apps_flutter_plugin.google_fit

/**
 * These names must match the method names sent on the channel.
 */
const val METHOD_CONNECT = "connect"
const val METHOD_DISCONNECT = "disconnect"
const val METHOD_GET_DATA = "getData"
const val METHOD_SET_DATA = "setData"
const val METHOD_HAS_PERMISSIONS = "hasPermissions"
const val METHOD_REVOKE_PERMISSIONS = "revokePermissions"
const val METHOD_REQUEST_PERMISSIONS = "requestPermissions"
const val PARAM_TYPES = "types"
/**
 * 0 means granted; the facade answers 1 when permission is denied or cancelled.
 */
const val RESULT_CODE_PERMISSION_GRANTED = 0
const val ACTIVITY_RECOGNITION_REQUEST_CODE = 1
