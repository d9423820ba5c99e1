/*
 * Turns the YCBTClient BLE scan callback into a Kotlin flow. startScan clears the flow's replay,
 * then starts the client scan with SCAN_TIMEOUT_SEC and this object as the listener. Each
 * onScanResponse whose bean passes isWatchOrBand becomes a WatchScanResult on that flow. stopScan
 * only forwards to the client.
 */
package com.example.watch_flutter_plugin.atria3b

import android.util.Log
import com.example.watch_flutter_plugin.models.Watch
import com.example.watch_flutter_plugin.models.isWatchOrBand
import com.example.watch_flutter_plugin.scanner.WatchScanResult
import com.example.watch_flutter_plugin.scanner.WatchScanner
import com.example.watch_flutter_plugin.utils.getTAG
import com.yucheng.ycbtsdk.Bean.ScanDeviceBean
import com.yucheng.ycbtsdk.Response.BleScanResponse
import com.yucheng.ycbtsdk.YCBTClient
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

private const val SCAN_TIMEOUT_SEC = 10

class Atria3bScanner : WatchScanner, BleScanResponse {

    /**
     * A collector that joins late still gets the last 10 results; for example, after 25 hits it
     * sees hits 16 to 25. DROP_OLDEST means tryEmit never fails when the buffers are full.
     */
    private val scanFlow: MutableSharedFlow<WatchScanResult> by lazy {
        MutableSharedFlow<WatchScanResult>(
            replay = 10,
            extraBufferCapacity = 10,
            onBufferOverflow = BufferOverflow.DROP_OLDEST
        )
    }

    private fun isScanning(): Boolean {
        return YCBTClient.isScaning()
    }

    /**
     * Every call returns the same flow; its replay is cleared first, so a new collector does not
     * receive results from an earlier scan.
     */
    override fun startScan(): Flow<WatchScanResult> {
        Log.i(this.getTAG(), "startScan isScanning: ${isScanning()}")
        scanFlow.resetReplayCache()
        // Passing this registers onScanResponse below as the receiver of every scan hit.
        YCBTClient.startScanBle(this, SCAN_TIMEOUT_SEC)
        return scanFlow
    }

    override fun stopScan() {
        YCBTClient.stopScanBle()
    }

    override fun onScanResponse(code: Int, scanBean: ScanDeviceBean?) {
        Log.i(this.getTAG(), "Scan result code: ${code.codeToString()}, name: ${scanBean?.deviceName}")
        // Null beans and names that fail isWatchOrBand are dropped.
        if (scanBean != null && scanBean.deviceName.isWatchOrBand()) {
            // Nothing removes duplicates here, so each repeated callback for the same device emits
            // again.
            scanFlow.tryEmit(
                WatchScanResult(
                    Watch(
                        macAddress = scanBean.deviceMac,
                        name = scanBean.deviceName,
                        rssi = scanBean.deviceRssi,
                    )
                )
            )
        }
    }
}
