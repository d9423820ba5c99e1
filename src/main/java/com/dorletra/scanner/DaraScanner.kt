/*
 * Scans for Bluetooth LE scales and sorts each advert into one of two device kinds for a
 * ScaleInteractor. startScan starts the adapter's LE scan and schedules stopScanRunnable after
 * 60000 ms; that runnable stops the scan and then restarts it, so a running scan is renewed every
 * 60 seconds until stopScan clears both pending runnables. The scan callback builds a QNBleDevice
 * for names in Constants.DARA_2_SCALE_NAMES and hands every other advert to
 * AicareBleConfig.getBroadData.
 */
package com.dorletra.scanner

import aicare.net.cn.iweightlibrary.AiFitSDK
import aicare.net.cn.iweightlibrary.scandecoder.BluetoothLeUtils
import aicare.net.cn.iweightlibrary.scandecoder.ScanRecord
import aicare.net.cn.iweightlibrary.utils.AicareBleConfig

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Handler
import android.util.Log

import com.dorletra.Constants
import com.dorletra.helper.TAG
import com.dorletra.interactor.ScaleInteractor
import com.dorletra.storage.ScaleStorage
import com.qn.device.listener.QNResultCallback
import com.qn.device.out.QNBleApi
import com.qn.device.out.QNBleDevice

class DaraScanner(
    private val context: Context,
    private val scaleInteractor: ScaleInteractor,
) : BaseScanner {
    private var scaleStorage: ScaleStorage = ScaleStorage(context)
    private var adapter: BluetoothAdapter? = null
    private var bluetoothManager: BluetoothManager =
        context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager

    private var isScanning: Boolean = true
    /**
     * Handler() binds to the Looper of the thread that builds the scanner, so that thread needs a
     * Looper, and the runnables run on it.
     */
    private val handler = Handler()

    private val startScanRunnable = Runnable {
        startScan()
    }

    // Stops the running scan and starts a new one right away.
    private val stopScanRunnable = Runnable {
        stopScan()
        handler.post(startScanRunnable)
    }

    init {
        bluetoothManager =
            context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        adapter = bluetoothManager.adapter
    }

    override fun startScan() {
        if (isBLEEnabled()) {
            isScanning = true
            // Checked only once BLE is on; without a successful AiFitSDK init, the LE scan is not
            // started and the caller gets a SecurityException.
            if (!AiFitSDK.getInstance().isInitOk) {
                throw SecurityException("Please call AiFitSDK.init () to judge whether the initialization is successful. ()")
            }
            adapter?.startLeScan(mLEScanCallback)
            isScanning = true

            handler.postDelayed(stopScanRunnable, 60000L)
        }
    }

    override fun stopScan() {
        // Both runnables are removed first so that a pending restart cannot start the scan again
        // after this call.
        handler.removeCallbacks(startScanRunnable)
        handler.removeCallbacks(stopScanRunnable)
        if (isScanning) {
            adapter?.stopLeScan(mLEScanCallback)
            isScanning = false
        }
    }

    private fun isBLEEnabled(): Boolean {
        // The adapter is looked up again on each call rather than taken from the cached field, so
        // the current enabled state is read.
        val bluetoothManager =
            context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val adapter: BluetoothAdapter? = bluetoothManager.adapter
        return adapter != null && adapter.isEnabled
    }

    private val mLEScanCallback = BluetoothAdapter.LeScanCallback { device, rssi, bytes ->
        if (device != null) {
            // Parsed for each non-null device because both branches put its manufacturer-specific
            // data into the additionalInfo text.
            val scanRecord = ScanRecord.parseFromBytes(bytes)
            if (Constants.DARA_2_SCALE_NAMES.contains(device.name)) {
                val scale: QNBleDevice? = QNBleApi.getInstance(context)
                    .buildDevice(device, rssi, bytes, object : QNResultCallback {
                        // The build result code is ignored; if buildDevice returns null, the
                        // device is simply not reported.
                        override fun onResult(code: Int, msg: String) {}
                    })
                Log.d(TAG, "Scale created")
                if (scale != null) {
                    scaleInteractor.getDara2Device(
                        scale, "manufacturer_data:${
                            BluetoothLeUtils.toString(
                                scanRecord.getManufacturerSpecificData()
                            )
                        }"
                    )
                }
            } else {
                val broadData = AicareBleConfig.getBroadData(device, rssi, bytes)
                if (broadData != null && broadData.name != null && broadData.address != null) {
                    // The name and address are stored at discovery, before any connection, each
                    // time a matching advert arrives.
                    scaleStorage.saveLastConnectedScale(broadData.name, broadData.address)
                    scaleInteractor.getAicareDevice(
                        broadData,
                        "manufacturer_data:${
                            BluetoothLeUtils.toString(
                                scanRecord.getManufacturerSpecificData()
                            )
                        }"
                    )
                }
            }
        }
    }
}
