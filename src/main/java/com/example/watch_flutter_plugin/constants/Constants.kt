package com.example.watch_flutter_plugin.constants

const val DEBUG = true

//@section Timeout constants
const val MAX_WATCH_CONNECTION_TIMEOUT = 30000L
/**
 * Requests get a third of the connection timeout: 10000 against 30000.
 */
const val MAX_WATCH_REQUEST_TIMEOUT = 10000L
//@endsection
