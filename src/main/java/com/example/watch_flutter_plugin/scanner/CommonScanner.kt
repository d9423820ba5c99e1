/*
 * Scans for BLE devices through the wristband library's RxAndroidBle client. Each new device whose
 * name passes isWatchOrBand becomes a Watch on a shared flow. startScan clears the replay cache,
 * disposes any running scan and subscribes again. Each address is emitted once per scan. A scan
 * error is emitted as a result, and then the scan is stopped. Every call returns the same flow
 * instance.
 */
package com.example.watch_flutter_plugin.scanner

import com.example.watch_flutter_plugin.models.Watch
import com.example.watch_flutter_plugin.models.isWatchOrBand
import com.htsmart.wristband2.WristbandApplication
import com.polidea.rxandroidble2.scan.ScanResult
import com.polidea.rxandroidble2.scan.ScanSettings

import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

class CommonScanner : WatchScanner {

    private val rxBleClient = WristbandApplication.getRxBleClient()

    /**
     * With a replay of 10, a collector that starts after startScan still gets the first results.
     * DROP_OLDEST means tryEmit never fails, but the oldest results are lost when the buffer
     * overflows.
     */
    private val scanFlow by lazy {
        MutableSharedFlow<WatchScanResult>(
            replay = 10,
            extraBufferCapacity = 10,
            onBufferOverflow = BufferOverflow.DROP_OLDEST
        )
    }

    private var scanDisposable: Disposable? = null

    override fun startScan(): Flow<WatchScanResult> {
        // A new scan does not replay the results or error of an earlier one.
        scanFlow.resetReplayCache()
        scanDisposable?.let {
            if (!it.isDisposed) {
                it.dispose()
            }
        }

        val scanSettings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
            .build()
        // The list is local to each scan, so a device found in an earlier scan is emitted again.
        val macList: MutableList<String> = ArrayList()

        scanDisposable = rxBleClient.scanBleDevices(scanSettings)
            .subscribeOn(Schedulers.io())
            .subscribe(
                { scanResult ->
                    val address = scanResult.bleDevice.macAddress
                    if (!macList.contains(address) && isSupportedDevice(scanResult)) {
                        val device = Watch(
                            address,
                            scanResult.bleDevice.name ?: "",
                            scanResult.rssi,
                            "", ""
                        )
                        macList.add(address)
                        scanFlow.tryEmit(WatchScanResult(device = device))
                    }
                },
                { error ->
                    scanFlow.tryEmit(WatchScanResult(error = error))
                    stopScan()
                }
            )

        return scanFlow
    }

    override fun stopScan() {
        scanDisposable?.dispose()
        scanDisposable = null
    }

    private fun isSupportedDevice(scanResult: ScanResult): Boolean {
        val bleDevice = scanResult.bleDevice
        return bleDevice.name.isWatchOrBand()
    }
}
