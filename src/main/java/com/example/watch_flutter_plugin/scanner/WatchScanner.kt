package com.example.watch_flutter_plugin.scanner

import kotlinx.coroutines.flow.Flow

/**
 * Defines the start and stop scanning calls. get builds a new CompositeScanner over the default
 * scanners on every call.
 */
interface WatchScanner {
    companion object {
        fun get(): CompositeScanner {
            return CompositeScanner()
        }
    }

    fun startScan(): Flow<WatchScanResult>
    fun stopScan()
}
