/*
 * Connects an Activity to the scale library's WBYService and turns the service's broadcasts into
 * calls on a ScaleInteractor. bindActivity stores the Activity weakly, caches the Bluetooth
 * adapter, binds the service and registers one receiver on the application context, and onReceive
 * then routes each action to the interactor or to a local hook. startScan runs a BLE scan that
 * stops after SCAN_DURATION and is posted to start again, passing each decodable scale
 * advertisement to the interactor. startConnect stops scanning and binds with a device address,
 * and a reported state of 0 unbinds. deinit or unbindActivity stops scanning, unregisters the
 * receiver and unbinds.
 */
package com.dorletra

import aicare.net.cn.iweightlibrary.AiFitSDK
import aicare.net.cn.iweightlibrary.entity.AlgorithmInfo
import aicare.net.cn.iweightlibrary.entity.BodyFatData
import aicare.net.cn.iweightlibrary.entity.DecimalInfo
import aicare.net.cn.iweightlibrary.entity.WeightData
import aicare.net.cn.iweightlibrary.scandecoder.BluetoothLeUtils
import aicare.net.cn.iweightlibrary.scandecoder.ScanRecord
import aicare.net.cn.iweightlibrary.utils.AicareBleConfig
import aicare.net.cn.iweightlibrary.wby.WBYService
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.text.TextUtils
import android.util.Log
import com.dorletra.interactor.ScaleInteractor
import java.lang.ref.WeakReference

/**
 * Every interactor call goes through a safe call, so with a null scaleInteractor events are
 * received and dropped.
 */
@Deprecated("Flow moved to Dara1Adapter")
class ScaleConnectionManager(private var scaleInteractor: ScaleInteractor?) {
    /**
     * Handler() takes the Looper of the constructing thread, so the manager must be built on a
     * Looper thread, and the scan runnables run there.
     */
    private val handler = Handler()

    /**
     * Set in onServiceConnected and cleared on disconnect or unbind; isDeviceConnected and
     * bluetoothStateChanged read it.
     */
    private var mService: WBYService.WBYBinder? = null

    /**
     * Held weakly so the manager does not keep the Activity alive; calls made through get() with
     * safe calls skip their work once it is cleared.
     */
    private var activity : WeakReference<Activity>? = null
    /**
     * Guards startLeScan and stopLeScan, so a repeated startScan starts no second scan and
     * stopScan only stops a running one.
     */
    private var isScanning = false
    /**
     * Set once startScan has retried AiFitSDK init; it is never reset, so any later failed init
     * check throws instead of retrying.
     */
    private var wasReinitialized = false

    /**
     * Receives Bluetooth adapter and scale service broadcasts
     */
    private val mCommonBroadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        // Missing extras fall back to -1, false or null; for example, a CONNECT_STATE_CHANGED
        // without a state passes -1 to onStateChanged, which forwards it and does not unbind.
        override fun onReceive(context: Context?, intent: Intent?) {
            Log.d("SCALE", "On broadcast received ${intent?.action} ${intent?.extras}")
            val action = intent!!.action
            // Only STATE_TURNING_OFF triggers any action in bluetoothStateChanged; the other
            // adapter states are ignored.
            if (BluetoothAdapter.ACTION_STATE_CHANGED == action) {
                val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)
                bluetoothStateChanged(state)
            } else if ("aicare.net.cn.fatscale.action.CONNECT_STATE_CHANGED" == action) {
                val state = intent.getIntExtra("aicare.net.cn.fatscale.extra.CONNECT_STATE", -1)
                val deviceAddress = intent.getStringExtra("aicare.net.cn.fatscale.extra.DEVICE_ADDRESS")
                // Routed through onStateChanged rather than straight to the interactor, so a state
                // of 0 also unbinds the service.
                onStateChanged(deviceAddress, state)
            } else if ("aicare.net.cn.fatscale.action.CONNECT_ERROR" == action) {
                val errorMsg = intent.getStringExtra("aicare.net.cn.fatscale.extra.ERROR_MSG")
                val errorCode = intent.getIntExtra("aicare.net.cn.fatscale.extra.ERROR_CODE", -1)
                scaleInteractor?.onError(errorMsg, errorCode)
            } else if ("aicare.net.cn.fatscale.action.WEIGHT_DATA" == action) {
                val data = intent.getSerializableExtra("aicare.net.cn.fatscale.extra.WEIGHT_DATA") as WeightData
                scaleInteractor?.onGetRealTimeWeight(data.weight)
            } else if ("aicare.net.cn.fatscale.action.SETTING_STATUS_CHANGED" == action) {
                val index = intent.getIntExtra("aicare.net.cn.fatscale.extra.SETTING_STATUS", -1)
                scaleInteractor?.onGetSettingStatus(index)
            } else if ("aicare.net.cn.fatscale.action.RESULT_CHANGED" == action) {
                val resultIndex = intent.getIntExtra("aicare.net.cn.fatscale.extra.RESULT_INDEX", -1)
                val result = intent.getStringExtra("aicare.net.cn.fatscale.extra.RESULT")
                scaleInteractor?.onGetResult(resultIndex, result)
            } else if ("aicare.net.cn.fatscale.action.FAT_DATA" == action) {
                val isHistory = intent.getBooleanExtra("aicare.net.cn.fatscale.extra.IS_HISTORY", false)
                val data = intent.getSerializableExtra("aicare.net.cn.fatscale.extra.FAT_DATA") as BodyFatData
                scaleInteractor?.onGetFatData(isHistory, data)
            } else if ("aicare.net.cn.fatscale.action.AUTH_DATA" == action) {
                val sources = intent.getByteArrayExtra("aicare.net.cn.fatscale.extra.SOURCE_DATA")
                val bleData = intent.getByteArrayExtra("aicare.net.cn.fatscale.extra.BLE_DATA")
                val encryptData = intent.getByteArrayExtra("aicare.net.cn.fatscale.extra.ENCRYPT_DATA")
                val isEquals = intent.getBooleanExtra("aicare.net.cn.fatscale.extra.IS_EQUALS", false)
                onGetAuthData(sources, bleData, encryptData, isEquals)
            } else if ("aicare.net.cn.fatscale.action.DID" == action) {
                val did = intent.getIntExtra("aicare.net.cn.fatscale.extra.DID", -1)
                onGetDID(did)
            } else if ("aicare.net.cn.fatscale.action.DECIMAL_INFO" == action) {
                val decimalInfo = intent.getSerializableExtra(
                    "aicare.net.cn.fatscale.extra.DECIMAL_INFO"
                ) as DecimalInfo
                scaleInteractor?.onGetDecimalInfo(decimalInfo)
            } else if ("aicare.net.cn.fatscale.action.CMD" == action) {
                val cmd = intent.getStringExtra("aicare.net.cn.fatscale.extra.CMD")
                onGetCMD(cmd)
            } else if ("aicare.net.cn.fatscale.action.ALGORITHM_INFO" == action) {
                val info = intent.getSerializableExtra("aicare.net.cn.fatscale.extra.ALGORITHM_INFO") as AlgorithmInfo
                scaleInteractor?.onGetAlgorithmInfo(info)
            } else if ("aicare.net.cn.fatscale.action.ACTION_SET_MODE" == action) {
                val mode = intent.getBooleanExtra("aicare.net.cn.fatscale.action.EXTRA_SET_MODE", false)
                onGetMode(mode)
            }
        }
    }

    private val mServiceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // The binder is stored before the interactor is told, so isDeviceConnected already
            // returns true inside onServiceBinded when the service is connected.
            mService = service as WBYService.WBYBinder?
            val binder = mService
            scaleInteractor?.onServiceBinded(binder)
            // Replays a connected state for a service that already had a scale when the bind
            // completed, so the interactor learns the address the same way it does from a
            // broadcast.
            if (binder != null && binder.isConnected) {
                // 1 = connected
                onStateChanged(binder.deviceAddress, 1)
            }
        }

        // Android calls this when the service's process is lost; clearing mService makes
        // isDeviceConnected report false.
        override fun onServiceDisconnected(name: ComponentName?) {
            mService = null
            scaleInteractor?.onServiceUnbinded()
        }
    }

    fun deinit() {
        // The scan and its restart cycle end with the teardown, so no result reaches the
        // interactor afterwards.
        stopScan()
        // Both steps share one try, so if unregisterReceiver throws, unbindService is skipped and
        // the exception is only printed.
        try {
            activity?.get()?.application?.unregisterReceiver(mCommonBroadcastReceiver)
            unbindService()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The Activity must be stored first because onInitialize and bindService read it; binding with
     * a null address only connects to an already running service.
     */
    fun bindActivity(activity: Activity) {
        this.activity = WeakReference(activity)
        onInitialize()
        bindService(null)
        // The export flag exists from API 33; RECEIVER_NOT_EXPORTED limits the receiver to
        // broadcasts sent from within this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.application?.registerReceiver(
                mCommonBroadcastReceiver,
                makeIntentFilter(),
                Context.RECEIVER_NOT_EXPORTED
            )
        } else {
            activity.application?.registerReceiver(mCommonBroadcastReceiver, makeIntentFilter())
        }
    }

    /**
     * deinit reaches the application and the unbind through the Activity, so the reference is
     * cleared only after it.
     */
    fun unbindActivity() {
        deinit()
        activity = null
    }

    /** Called when the Bluetooth adapter state changes  */
    protected fun bluetoothStateChanged(state: Int) {
        // Disconnecting the scale and stopping the scan happen together; turning Bluetooth back on
        // does not restart either.
        if (state == BluetoothAdapter.STATE_TURNING_OFF) {
            if (mService != null) {
                mService!!.disconnect()
            }
            stopScan()
        }
    }

    /**
     * Scale connection state callback
     * @param deviceAddress Device MAC
     * @param state Device connect state
     */
    protected fun onStateChanged(deviceAddress: String?, state: Int) {
        // The interactor hears every state first; on 0, unbindService then also calls
        // onServiceUnbinded, so it gets both calls in that order.
        scaleInteractor?.onStateChanged(deviceAddress, state)
        // 0 = disconnected
        if (state == 0) {
            unbindService()
        }
    }

    /**
     * An IllegalArgumentException, thrown when the connection is not bound, skips clearing
     * mService and the onServiceUnbinded call.
     */
    private fun unbindService() {
        try {
            if (mServiceConnection != null) {
                activity?.get()?.unbindService(mServiceConnection)
            }
            mService = null
            scaleInteractor?.onServiceUnbinded()
        } catch (ignored: IllegalArgumentException) {
        }
    }

    protected fun bindService(address: String?) {
        // Returns without binding when there is no Activity. With a non-empty address the service
        // is also started and given the address; a null or empty address only binds.
        val bindIntent = Intent(activity?.get() ?: return, WBYService::class.java)
        if (!TextUtils.isEmpty(address)) {
            bindIntent.putExtra("aicare.net.cn.fatscale.extra.DEVICE_ADDRESS", address)
            activity?.get()?.startService(bindIntent)
        }

        // Flags 0 omit BIND_AUTO_CREATE, so onServiceConnected arrives only while the service
        // runs, such as after the startService above.
        activity?.get()?.bindService(bindIntent, mServiceConnection, 0)
    }

    /**
     * Caches the adapter that startScan and stopScan use; before this runs, the safe calls there
     * skip starting or stopping the LE scan.
     */
    protected fun onInitialize() {
        val bluetoothManager = activity?.get()?.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        adapter = bluetoothManager.adapter
    }

    /**
     * Stopping first also cancels pending restart runnables, so no new scan starts after the
     * connect request.
     */
    fun startConnect(address: String?) {
        stopScan()
        bindService(address)
    }

    protected fun isDeviceConnected(): Boolean {
        return mService != null && mService!!.isConnected
    }

    protected fun ensureBLESupported(): Boolean {
        return activity?.get()?.packageManager?.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) ?: false
    }

    /**
     * Looks up the adapter again instead of using the cached field; false when there is no
     * Activity, no adapter, or Bluetooth is off.
     */
    protected fun isBLEEnabled(): Boolean {
        val bluetoothManager = activity?.get()?.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager

        val adapter = bluetoothManager?.adapter
        return adapter != null && adapter.isEnabled
    }

    /** Asks the user to enable Bluetooth  */
    protected fun showBLEDialog() {
        // The result goes to the Activity's onActivityResult, which this class does not handle, so
        // startScan has to be called again once Bluetooth is on.
        val enableIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
        activity?.get()?.startActivityForResult(enableIntent, REQUEST_ENABLE_BT)
    }

    private val startScanRunnable: Runnable = object : Runnable {
        override fun run() {
            startScan()
        }
    }
    /**
     * stopScan removes pending runnables before startScanRunnable is posted; in the reverse order
     * the new post would be removed too.
     */
    private val stopScanRunnable: Runnable = object : Runnable {
        override fun run() {
            stopScan()
            handler.post(startScanRunnable)
        }
    }

    private var adapter: BluetoothAdapter? = null

    /**
     * On a failed SDK check with no retry yet, init runs with the Activity and startScan calls
     * itself once; if the check still fails, the SecurityException is thrown. Without an Activity
     * nothing happens and the retry stays available.
     */
    fun startScan() {
        if (!AiFitSDK.getInstance().isInitOk) {
            if (wasReinitialized) {
                throw SecurityException("请先调用AiFitSDK.init(),判断初始化是否成功.(Please call AiFitSDK.init () to judge whether the initialization is successful. ())")
            } else {
                if (activity?.get() != null) {
                    AiFitSDK.getInstance().init(activity?.get())
                    wasReinitialized = true
                    startScan()
                }
            }
        } else {
            // With Bluetooth off only the enable dialog is shown; no scan is scheduled.
            if (!isBLEEnabled()) {
                showBLEDialog()
            } else {
                if (!isScanning) {
                    adapter?.startLeScan(mLEScanCallback)
                    isScanning = true
                    // With SCAN_DURATION at 60000, the scan is stopped and restarted every 60
                    // seconds until stopScan is called from outside the cycle.
                    handler.postDelayed(stopScanRunnable, SCAN_DURATION.toLong())
                }
            }
        }
    }


    fun stopScan() {
        // Both runnables are removed even when no scan runs, so a pending stop or restart cannot
        // start a scan later.
        handler.removeCallbacks(startScanRunnable)
        handler.removeCallbacks(stopScanRunnable)
        if (isScanning) {
            adapter?.stopLeScan(mLEScanCallback)
            isScanning = false
        }
    }

    /**
     * Runs for every advertisement; only devices that AicareBleConfig decodes to non-null data
     * reach the interactor, along with the manufacturer data as text after the manufacturer_data:
     * prefix.
     */
    private val mLEScanCallback: BluetoothAdapter.LeScanCallback =
        BluetoothAdapter.LeScanCallback { device, rssi, scanRecord ->
            if (device != null) {
                val record = ScanRecord.parseFromBytes(scanRecord)
                Log.d("SCALE", "Scan record = ${record}")
                val data = AicareBleConfig.getBroadData(device, rssi, scanRecord)
                Log.d("SCALE", "Broad data = ${data}")

                Log.d("SCALE", "Device = ${device}")
                if (data != null) {
                    scaleInteractor?.let { interactor ->
                        interactor.getAicareDevice(
                            data,
                            String.format(
                                "manufacturer_data:%s",
                                BluetoothLeUtils.toString(record.manufacturerSpecificData)
                            )
                        )
                    }
                }
            }
        }

    companion object {
        private val TAG = "BleProfileServiceReadyActivity"
        protected const val REQUEST_ENABLE_BT = 2
        /** Scan duration  */
        private const val SCAN_DURATION = 60000

        /**
         * Builds the filter for the broadcasts handled by the receiver
         * @return [IntentFilter]
         */
        private fun makeIntentFilter(): IntentFilter {
            // Lists the same actions onReceive handles; an action left out here never reaches the
            // receiver.
            val intentFilter = IntentFilter()
            intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            intentFilter.addAction("aicare.net.cn.fatscale.action.CONNECT_STATE_CHANGED")
            intentFilter.addAction("aicare.net.cn.fatscale.action.CONNECT_ERROR")
            intentFilter.addAction("aicare.net.cn.fatscale.action.WEIGHT_DATA")
            intentFilter.addAction("aicare.net.cn.fatscale.action.SETTING_STATUS_CHANGED")
            intentFilter.addAction("aicare.net.cn.fatscale.action.RESULT_CHANGED")
            intentFilter.addAction("aicare.net.cn.fatscale.action.FAT_DATA")
            intentFilter.addAction("aicare.net.cn.fatscale.action.AUTH_DATA")
            intentFilter.addAction("aicare.net.cn.fatscale.action.DID")
            intentFilter.addAction("aicare.net.cn.fatscale.action.DECIMAL_INFO")
            intentFilter.addAction("aicare.net.cn.fatscale.action.CMD")
            intentFilter.addAction("aicare.net.cn.fatscale.action.ALGORITHM_INFO")
            intentFilter.addAction("aicare.net.cn.fatscale.action.ACTION_SET_MODE")
            return intentFilter
        }
    }

    protected fun onGetMode(status: Boolean) {}
    protected fun onGetAuthData(
        sources: ByteArray?,
        bleReturn: ByteArray?,
        encrypt: ByteArray?,
        isEquals: Boolean
    ) {
    }

    protected fun onGetDID(did: Int) {}
    protected fun onGetCMD(cmd: String?) {}
}
