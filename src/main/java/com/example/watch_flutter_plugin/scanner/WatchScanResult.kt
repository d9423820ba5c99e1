package com.example.watch_flutter_plugin.scanner

import com.example.watch_flutter_plugin.models.Watch

/**
 * Carries either a found device or a scan error. Both default to null.
 */
data class WatchScanResult(val device: Watch? = null, val error: Throwable? = null)
