/*
 * Connects the app's ScaleInteractor to a Bluetooth body-fat scale by binding to WBYService and
 * listening for the broadcasts it sends. bindActivity must run first. It stores the application
 * context, binds the service without an address and registers the receiver. connect then stops
 * scanning and binds again with a device address, which also starts the service. Each broadcast is
 * unpacked and forwarded to the interactor, and mService holds the live binder that isConnected,
 * disconnect and the Bluetooth handler all read.
 */
package com.dorletra.adapters

import aicare.net.cn.iweightlibrary.entity.AlgorithmInfo
import aicare.net.cn.iweightlibrary.entity.BodyFatData
import aicare.net.cn.iweightlibrary.entity.DecimalInfo
import aicare.net.cn.iweightlibrary.entity.WeightData
import aicare.net.cn.iweightlibrary.wby.WBYService

import android.app.Activity
import android.bluetooth.BluetoothAdapter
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

import com.dorletra.base.BaseScaleAdapter
import com.dorletra.interactor.ScaleInteractor
import com.dorletra.scanner.BaseScanner

class Dara1Adapter(
	private var scaleInteractor: ScaleInteractor?,
	private val scanner: BaseScanner?,
	private var context: Context?
) : BaseScaleAdapter {
	companion object {
		private const val TAG = "BleProfileServiceReadyActivity"
		
		private const val REQUEST_ENABLE_BT = 2
		private const val SCAN_DURATION = 60000
		
		/**
		 * Lists every action that the receiver's when branches handle, so an action added in only
		 * one of the two places is either never delivered or silently ignored.
		 */
		private fun makeIntentFilter(): IntentFilter {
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
	
	private var mService: WBYService.WBYBinder? = null
	/**
	 * Dispatches each broadcast by its action. Extras read with a default fall back to -1 or false
	 * when absent, so the interactor can receive -1 as a state, error code, setting status or
	 * result index.
	 */
	private val mCommonBroadcastReceiver = object : BroadcastReceiver() {
		override fun onReceive(context: Context?, intent: Intent?) {
			Log.d("SCALE1234", "On broadcast received ${intent?.action} ${intent?.extras}")
			when (intent!!.action) {
				BluetoothAdapter.ACTION_STATE_CHANGED -> {
					val state =
						intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)
					bluetoothStateChanged(state)
				}
				"aicare.net.cn.fatscale.action.CONNECT_STATE_CHANGED" -> {
					val state = intent.getIntExtra(
						"aicare.net.cn.fatscale.extra.CONNECT_STATE", -1
					)
					val address = intent.getStringExtra(
						"aicare.net.cn.fatscale.extra.DEVICE_ADDRESS"
					)
					onStateChanged(address, state)
				}
				"aicare.net.cn.fatscale.action.CONNECT_ERROR" -> {
					val errorMsg = intent.getStringExtra(
						"aicare.net.cn.fatscale.extra.ERROR_MSG"
					)
					val errorCode = intent.getIntExtra(
						"aicare.net.cn.fatscale.extra.ERROR_CODE",
						-1
					)
					scaleInteractor?.onError(errorMsg, errorCode)
				}
				"aicare.net.cn.fatscale.action.WEIGHT_DATA" -> {
					val weightData =
						intent.getSerializableExtra("aicare.net.cn.fatscale.extra.WEIGHT_DATA") as WeightData
					// Only the weight value is forwarded, not the whole WeightData object.
					scaleInteractor?.onGetRealTimeWeight(
						weightData.weight
					)
				}
				"aicare.net.cn.fatscale.action.SETTING_STATUS_CHANGED" -> {
					val settingStatus = intent.getIntExtra(
						"aicare.net.cn.fatscale.extra.SETTING_STATUS", -1
					)
					System.out.print("STATUS IS $settingStatus")
					scaleInteractor?.onGetSettingStatus(
						settingStatus
					)
				}
				"aicare.net.cn.fatscale.action.RESULT_CHANGED" -> {
					val resultIndex = intent.getIntExtra(
						"aicare.net.cn.fatscale.extra.RESULT_INDEX", -1
					)
					val result = intent.getStringExtra(
						"aicare.net.cn.fatscale.extra.RESULT"
					)
					scaleInteractor?.onGetResult(
						resultIndex,
						result
					)
				}
				"aicare.net.cn.fatscale.action.FAT_DATA" -> {
					// The history flag defaults to false when the extra is absent, and it is
					// passed to the interactor together with the body-fat record.
					val isHistory = intent.getBooleanExtra(
						"aicare.net.cn.fatscale.extra.IS_HISTORY",
						false
					)
					val fatData =
						intent.getSerializableExtra("aicare.net.cn.fatscale.extra.FAT_DATA") as BodyFatData
					scaleInteractor?.onGetFatData(
						isHistory,
						fatData
					)
				}
				"aicare.net.cn.fatscale.action.AUTH_DATA" -> {
					val strsource = intent.getByteArrayExtra(
						"aicare.net.cn.fatscale.extra.SOURCE_DATA"
					)
					val strBle = intent.getByteArrayExtra(
						"aicare.net.cn.fatscale.extra.BLE_DATA"
					)
					val strEncrypt = intent.getByteArrayExtra(
						"aicare.net.cn.fatscale.extra.ENCRYPT_DATA"
					)
					val isEquals = intent.getBooleanExtra(
						"aicare.net.cn.fatscale.extra.IS_EQUALS", false
					)
					onGetAuthData(
						strsource,
						strBle,
						strEncrypt,
						isEquals
					)
				}
				"aicare.net.cn.fatscale.action.DID" -> {
					val did = intent.getIntExtra(
						"aicare.net.cn.fatscale.extra.DID", -1
					)
					onGetDID(did)
				}
				"aicare.net.cn.fatscale.action.DECIMAL_INFO" -> {
					val decimalInfo = intent.getSerializableExtra(
						"aicare.net.cn.fatscale.extra.DECIMAL_INFO"
					) as DecimalInfo
					scaleInteractor?.onGetDecimalInfo(
						decimalInfo
					)
				}
				"aicare.net.cn.fatscale.action.CMD" -> {
					val cmd = intent.getStringExtra(
						"aicare.net.cn.fatscale.extra.CMD"
					)
					onGetCMD(cmd)
				}
				"aicare.net.cn.fatscale.action.ALGORITHM_INFO" -> {
					val algorithmInfo = intent.getSerializableExtra(
						"aicare.net.cn.fatscale.extra.ALGORITHM_INFO"
					) as AlgorithmInfo
					scaleInteractor?.onGetAlgorithmInfo(
						algorithmInfo
					)
				}
				"aicare.net.cn.fatscale.action.ACTION_SET_MODE" -> {
					val status = intent.getBooleanExtra(
						"aicare.net.cn.fatscale.action.EXTRA_SET_MODE", false
					)
					onGetMode(status)
				}
			}
		}
	}
	
	/**
	 * Unregisters first, then unbinds. Any exception is printed and swallowed, so an unregister
	 * that fails (for example, a receiver that was never registered) also skips the unbind.
	 */
	private fun deinit() {
		try {
			context?.unregisterReceiver(mCommonBroadcastReceiver)
			unbindService()
		} catch (e: Exception) {
			e.printStackTrace()
		}
	}
	
	override fun bindActivity(activity: Activity) {
		// Keeps the application context rather than the activity, and the receiver is registered
		// on the application too, so neither holds the activity itself.
		context = activity.applicationContext
		// A null address only binds and does not start the service, so mService stays null until
		// the service is running.
		bindService(null)
		// From Android 13, a receiver registered at runtime must declare whether it is exported.
		// RECEIVER_NOT_EXPORTED limits it to broadcasts from within the app.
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
	 * Clearing context after deinit turns later bind and unbind calls into no-ops until
	 * bindActivity runs again.
	 */
	override fun unbindActivity() {
		deinit()
		context = null
	}
	
	/**
	 * True only while a binder is held and it reports a live link. A null binder yields false.
	 */
	override fun isConnected(): Boolean {
		return mService != null && mService?.isConnected == true
	}
	
	/**
	 * Only STATE_TURNING_OFF is acted on. It drops the scale link and stops any scan before the
	 * adapter goes down, and all other states are ignored.
	 */
	private fun bluetoothStateChanged(state: Int) {
		when (state) {
			BluetoothAdapter.STATE_TURNING_OFF -> {
				if (mService != null) {
					mService?.disconnect()
				}
				scanner?.stopScan()
			}
		}
	}
	
	
	private fun onStateChanged(deviceAddress: String?, state: Int) {
		System.out.print("deviceAddress : $deviceAddress")
		when (state) {
			// Disconnected: report it after a delay and drop the service binding
			0 -> {
				// Handler() uses the calling thread's looper, which for this receiver is the main
				// thread. unbindService runs immediately, so the interactor gets onServiceUnbinded
				// first and the state-0 report two seconds later.
				Handler().postDelayed({
					scaleInteractor?.onStateChanged(
						deviceAddress,
						state
					)
				}, 2000)
				unbindService()
			}
			else -> scaleInteractor?.onStateChanged(
				deviceAddress, state
			)
		}
	}
	
	/**
	 * mService is cleared and the interactor notified only when unbinding succeeds. Unbinding a
	 * connection that is not bound throws IllegalArgumentException, which is caught, so repeated
	 * calls do nothing.
	 */
	private fun unbindService() {
		try {
			context?.unbindService(mServiceConnection)
			mService = null
			scaleInteractor?.onServiceUnbinded()
		} catch (e: IllegalArgumentException) {
			// Service was not bound
		}
		
	}
	
	/**
	 * Binds to WBYService, starting it first when a device address is given
	 */
	private fun bindService(address: String?) {
		val service = Intent(context, WBYService::class.java)
		
		// TextUtils.isEmpty treats null and a zero-length address alike. Only a real address puts
		// the extra on the intent and starts the service before binding.
		if (!TextUtils.isEmpty(address)) {
			service.putExtra("aicare.net.cn.fatscale.extra.DEVICE_ADDRESS", address)
			context?.startService(service)
		}
		// Flags 0 omit BIND_AUTO_CREATE, so the binding connects only once the service is running.
		// The startService call above ensures this when an address is given.
		val flags = 0
		context?.bindService(service, mServiceConnection, flags)
	}
	
	/**
	 * Receives the binder once the bind completes. If the service is already linked to a scale, it
	 * reports state 1 at once, so the interactor learns of an existing connection without waiting
	 * for a broadcast.
	 */
	private val mServiceConnection = object : ServiceConnection {
		override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
			mService = service as WBYService.WBYBinder?
			scaleInteractor?.onServiceBinded(mService)
			if (mService?.isConnected == true) {
				onStateChanged(
					mService?.deviceAddress,
					1
				)
			}
		}
		
		// Android calls this when the service's process is lost, not on a normal unbind. It clears
		// mService the same way unbindService does.
		override fun onServiceDisconnected(name: ComponentName?) {
			mService = null
			scaleInteractor?.onServiceUnbinded()
		}
	}
	
	/**
	 * Stops scanning before binding with the chosen address. The name argument is not used.
	 */
	override fun connect(address: String?, name: String?) {
		scanner?.stopScan()
		bindService(address)
	}
	
	/**
	 * Only asks the bound service to drop the link. mService is kept until onStateChanged with
	 * state 0, or another unbind, clears it.
	 */
	override fun disconnect() {
		if (mService != null) {
			mService?.disconnect()
		}
	}
	
	
	/**
	 * Applies the same test as isConnected.
	 */
	private fun isDeviceConnected(): Boolean {
		return mService != null && mService?.isConnected == true
	}
	
	/**
	 * Returns false when context is null, because the null-safe chain ends in a comparison with
	 * true.
	 */
	private fun ensureBLESupported(): Boolean {
		return context?.packageManager?.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) == true
	}
	
	private fun onGetAuthData(
		sources: ByteArray?,
		bleReturn: ByteArray?,
		encrypt: ByteArray?,
		isEquals: Boolean
	) {
	
	
	}
	
	private fun onGetCMD(cmd: String?) {
	
	
	}
	
	private fun onGetDID(did: Int) {
	
	
	}
	
	
	private fun onGetMode(status: Boolean) {
	
	
	}
}
