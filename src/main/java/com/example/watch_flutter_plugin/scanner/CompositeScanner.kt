/*
 * Runs several scanners as one. startScan merges each scanner's flow into a single flow, and
 * stopScan stops every scanner. By default it combines CommonScanner and Atria3bScanner.
 */
package com.example.watch_flutter_plugin.scanner

import com.example.watch_flutter_plugin.atria3b.Atria3bScanner

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.merge

class CompositeScanner(val scanners: Array<WatchScanner> = arrayOf(
    CommonScanner(),
    Atria3bScanner()
)) : WatchScanner {
    override fun startScan(): Flow<WatchScanResult> {
        return scanners.map { it.startScan() }.merge()
    }

    override fun stopScan() {
        scanners.forEach { it.stopScan() }
    }
}
