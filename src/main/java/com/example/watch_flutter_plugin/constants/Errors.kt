/*
 * String error codes, grouped by the operation that fails; some are scoped to an operation, while
 * the last two report a missing connected device or device version.
 */
package com.example.watch_flutter_plugin.constants

//@section Error codes
const val ERROR_SCAN_DEVICES = "error-scan-devices"
const val ERROR_SPORT_REALTIME = "error-sport-realtime"
const val ERROR_HEART_RATE_REALTIME = "error-heart-rate-realtime"
const val ERROR_SETTING_LONG_SITE = "error-setting-long-site"
const val ERROR_PARSE_NOTIFICATIONS_CONFIG = "error-parse-notifications-config"
const val ERROR_SYNC_DATA = "error-sync-data"

const val ERROR_NO_CONNECTED_DEVICES = "no-connected-devices"
const val ERROR_NO_DEVICE_VERSION = "no-device-version"
//@endsection
