/*
 * Bridges a Flutter app to Bluetooth body scales. Two method channels take scan and scale commands
 * from Dart, and seven StreamsChannels push devices, scale state, settings status, results,
 * weight, body data and connection state back. Commands go to a scanner and to a scale adapter
 * picked by scale name. Adapters answer through ScaleInteractor callbacks, which the plugin
 * forwards to the matching stream handler. A connect reply can be stored and answered later by
 * onConnectionChange or onServiceBinded. Channels need the engine binding and context, so
 * onAttachedToEngine runs first, and the adapter is bound to the activity whenever both exist.
 */
package com.dorletra

import aicare.net.cn.iweightlibrary.AiFitSDK
import aicare.net.cn.iweightlibrary.entity.AlgorithmInfo
import aicare.net.cn.iweightlibrary.entity.BodyFatData
import aicare.net.cn.iweightlibrary.entity.BroadData
import aicare.net.cn.iweightlibrary.entity.DecimalInfo
import aicare.net.cn.iweightlibrary.entity.User
import aicare.net.cn.iweightlibrary.wby.WBYService

import android.app.Activity
import android.content.Context
import android.util.Log

import app.loup.streams_channel.StreamsChannel

import com.dorletra.adapters.Dara1Adapter
import com.dorletra.adapters.Dara2Adapter
import com.dorletra.base.BaseScaleAdapter
import com.dorletra.entity.AppMode
import com.dorletra.entity.FTUser
import com.dorletra.handler.BodyDataHandler
import com.dorletra.handler.ConnectionStateChangedHandler
import com.dorletra.handler.DeviceHandler
import com.dorletra.handler.ResultHandler
import com.dorletra.handler.SettingsStatusHandler
import com.dorletra.handler.StateChangedHandler
import com.dorletra.handler.WeightDataHandler
import com.dorletra.helper.TAG
import com.dorletra.interactor.ScaleInteractor
import com.dorletra.scanner.BaseScanner
import com.dorletra.scanner.DaraScanner
import com.dorletra.storage.ScaleStorage
import com.qn.device.listener.QNResultCallback
import com.qn.device.out.QNBleApi
import com.qn.device.out.QNBleDevice
import com.qn.device.out.QNScaleData

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class DorriroScalePlugin : FlutterPlugin, ActivityAware, ScaleInteractor, MethodCallHandler {
  private var scanControlChannel: MethodChannel? = null
  private var scaleControlChannel: MethodChannel? = null
  private var deviceChannel: StreamsChannel? = null
  private var stateChangedChannel: StreamsChannel? = null
  private var settingsStatusChannel: StreamsChannel? = null
  private var resultChannel: StreamsChannel? = null
  private var weightDataChannel: StreamsChannel? = null
  private var fatDataChannel: StreamsChannel? = null
  private var connectionStateChannel: StreamsChannel? = null
  private var scanner: BaseScanner? = null
  /**
   * Handlers are created once with the plugin, so they outlive nullifyChannels and initChannels.
   * Each factory lambda hands back the same instance, so every listener on a stream shares one
   * handler.
   */
  private val deviceHandler = DeviceHandler()
  private val stateChangedHandler = StateChangedHandler()
  private val settingsStatusHandler = SettingsStatusHandler()
  private val resultHandler = ResultHandler()
  private val weightDataHandler = WeightDataHandler()
  private val bodyDataHandler = BodyDataHandler()
  private val connectionStateChangedHandler = ConnectionStateChangedHandler()
  private lateinit var binding: FlutterPluginBinding
  private lateinit var context: Context
  private var scaleStorage: ScaleStorage? = null
  private var scaleAdapter: BaseScaleAdapter? = null
  /**
   * Pending reply for a connect call. It is answered once by onConnectionChange or onServiceBinded
   * and then set to null.
   */
  private var deviceConnectionResult: Result? = null
  private var user: User? = null
  private var ftUser: FTUser? = null
  private var appMode: AppMode = AppMode.GENERAL
  /**
   * Last scale state forwarded by onStateChanged. It starts at 0, so a first report of state 0 is
   * dropped as a repeat.
   */
  private var oldScaleState: Int = 0
  /**
   * Set by onServiceBinded and cleared by onServiceUnbinded. Whether it is null decides if a
   * connect call is answered at once or later.
   */
  private var bindedService: WBYService.WBYBinder? = null
  private var activity: Activity? = null

  /**
   * The scanner is built before the adapter because getScaleAdapter passes it into both adapter
   * types. With no stored scale name the adapter stays null here, and onAttachedToActivity fills
   * it later.
   */
  fun initChannels() {
    scanner = DaraScanner(context, this)
    scaleStorage = ScaleStorage(context)
    // Restores the adapter type of the last connected scale, so calls such as isConnected or
    // syncUnit reach the right adapter before any new connect.
    if (scaleStorage?.lastConnectedScaleName != null)
      scaleAdapter = getScaleAdapter(context, scaleStorage?.lastConnectedScaleName)
    scanControlChannel = MethodChannel(binding.binaryMessenger, SCAN_CONTROL_CHANNEL)
    scanControlChannel?.setMethodCallHandler(this)

    scaleControlChannel = MethodChannel(binding.binaryMessenger, SCALE_CONTROL_CHANNEL)
    scaleControlChannel?.setMethodCallHandler(this)

    deviceChannel = StreamsChannel(binding.binaryMessenger, AIRCARE_DEVICES_STREAM_CHANNEL)
    // The factory returns the shared handler instead of a new one, so events sent to it reach
    // whoever listens on this channel.
    deviceChannel?.setStreamHandlerFactory { deviceHandler }

    stateChangedChannel = StreamsChannel(binding.binaryMessenger, STATE_CHANGED_STREAM_CHANNEL)
    stateChangedChannel?.setStreamHandlerFactory { stateChangedHandler }

    settingsStatusChannel = StreamsChannel(binding.binaryMessenger, SETTINGS_STATUS_STREAM_CHANNEL)
    settingsStatusChannel?.setStreamHandlerFactory { settingsStatusHandler }

    resultChannel = StreamsChannel(binding.binaryMessenger, RESULT_STREAM_CHANNEL)
    resultChannel?.setStreamHandlerFactory { resultHandler }

    weightDataChannel = StreamsChannel(binding.binaryMessenger, WEIGHT_DATA_STREAM_CHANNEL)
    weightDataChannel?.setStreamHandlerFactory { weightDataHandler }

    fatDataChannel = StreamsChannel(binding.binaryMessenger, FAT_DATA_STREAM_CHANNEL)
    fatDataChannel?.setStreamHandlerFactory { bodyDataHandler }

    connectionStateChannel =
        StreamsChannel(binding.binaryMessenger, CONNECTION_STATE_STREAM_CHANNEL)
    connectionStateChannel?.setStreamHandlerFactory { connectionStateChangedHandler }
  }

  /**
   * Removes the handlers from both method channels and from the device and settings stream
   * factories, then drops every channel, scanner, storage and adapter reference so initChannels
   * can build fresh ones.
   */
  fun nullifyChannels() {
    scanControlChannel?.setMethodCallHandler(null)
    scaleControlChannel?.setMethodCallHandler(null)
    deviceChannel?.setStreamHandlerFactory(null)
    settingsStatusChannel?.setStreamHandlerFactory(null)
    scanner = null
    scaleStorage = null
    scaleAdapter = null
    scaleControlChannel = null
    scanControlChannel = null
    deviceChannel = null
    stateChangedChannel = null
    settingsStatusChannel = null
    resultChannel = null
    weightDataChannel = null
    fatDataChannel = null
    connectionStateChannel = null
  }

  /**
   * The binding and context are stored before initChannels because it reads
   * binding.binaryMessenger and passes context to the scanner, storage and adapter.
   */
  override fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding) {
    this.binding = flutterPluginBinding
    context = flutterPluginBinding.applicationContext
    initChannels()
  }

  /**
   * Most branches answer flutterResult before returning. connectDevice may store it in
   * deviceConnectionResult to answer when a callback arrives.
   */
  override fun onMethodCall(call: MethodCall, flutterResult: Result) {
    when (call.method) {
      START_SCAN_METHOD -> {
        scanner?.startScan()
        flutterResult.success(true)
      }
      CONNECT_DEVICE_METHOD -> {
        val address: String? = call.argument<String>(ADDRESS_KEY)
        val scaleName: String? = call.argument<String>(NAME_KEY)
        // The previous adapter lets go of the activity, the new one is bound to it.
        scaleAdapter?.unbindActivity()
        scaleAdapter = getScaleAdapter(context, scaleName)
        activity?.let { scaleAdapter?.bindActivity(it) }
        try {
          // For example, a name in DARA_2_SCALE_NAMES stores the reply until onConnectionChange.
          // Another name with no bound service also waits, for onServiceBinded or
          // onConnectionChange. Any other case answers true at once, before connect even runs.
          if (Constants.DARA_2_SCALE_NAMES.contains(scaleName) || bindedService == null) {
            deviceConnectionResult = flutterResult
          } else flutterResult.success(true)
          // An exception thrown by connect becomes error "1000".
          scaleAdapter?.connect(address, scaleName)
        } catch (e: Exception) {
          flutterResult.error("1000", "Invalid address", e.message)
        }
      }
      DISCONNECT_DEVICE_METHOD -> {
        scaleAdapter?.disconnect()
        bindedService?.disconnect()
        flutterResult.success(true)
      }
      RE_INIT_BLE_SERVICES -> {
        scaleAdapter?.disconnect()
        bindedService?.disconnect()
        scanner?.stopScan()

        // Disconnect and stopScan run first because this rebuild drops the only references to the
        // old scanner and adapter. initChannels then recreates them from the last stored scale
        // name. The old adapter lets go of the activity first, and the new one is bound to it.
        scaleAdapter?.unbindActivity()
        nullifyChannels()
        initChannels()
        activity?.let { scaleAdapter?.bindActivity(it) }

        flutterResult.success(true)
      }
      STOP_SCAN_METHOD -> {
        scanner?.stopScan()
        flutterResult.success(true)
      }
      IS_CONNECTED_METHOD -> {
        // The bound service is checked first. If it is absent or not connected, the answer falls
        // back to the adapter, and a null adapter counts as not connected.
        val isConnectedThroughService = bindedService?.isConnected() == true
        if (isConnectedThroughService) flutterResult.success(true)
        else flutterResult.success(scaleAdapter?.isConnected() == true || isConnectedThroughService)
      }
      SYNC_UNIT_METHOD -> {
        // A missing unit becomes 0. The service gets the value cut to a byte, while Dara2Adapter
        // gets the full Int.
        val unit = call.argument<Int>("unit") ?: 0
        try {
          bindedService?.syncUnit(unit.toByte())

          // Both paths can receive the unit in the same call. The service call does nothing when
          // bindedService is null.
          if (scaleAdapter is Dara2Adapter) (scaleAdapter as Dara2Adapter).syncUnit(unit)
          flutterResult.success(true)
        } catch (e: Exception) {
          flutterResult.error("1002", "Invalid unit", e.message)
        }
      }
      SYNC_USER_METHOD -> {
        try {
          // A missing argument becomes -1, or -1L for the date of birth, and is kept in FTUser as
          // it is.
          ftUser =
              FTUser(
                  call.argument<Int>(SEX_KEY) ?: -1,
                  call.argument<Int>(AGE_KEY) ?: -1,
                  call.argument<Long>(DATE_OF_BIRTH) ?: -1L,
                  call.argument<Int>(WEIGHT_KEY) ?: -1,
                  call.argument<Int>(HEIGHT_KEY) ?: -1,
                  call.argument<Int>(ADC_KEY) ?: -1,
                  call.argument<Int>(APP_MODE_KEY) ?: -1
              )
          // The first User argument is fixed at 1. Height comes before weight here, unlike the
          // FTUser constructor order.
          user =
              User(1, ftUser!!.sex, ftUser!!.age, ftUser!!.height, ftUser!!.weight, ftUser!!.adc)
          if (scaleAdapter is Dara2Adapter)
              (scaleAdapter as Dara2Adapter).updateAppMode(ftUser!!.appMode)
          // appMode is used as an index into AppMode.values(). For example, a missing value (-1)
          // or one past the last mode throws, and the catch returns error "1001". By then ftUser,
          // user and the Dara2Adapter mode have already been updated.
          appMode = AppMode.values()[ftUser!!.appMode]
          bindedService?.syncUser(user)
          flutterResult.success(true)
        } catch (e: Exception) {
          flutterResult.error("1001", "Invalid user", e.message)
        }
      }
      else -> flutterResult.notImplemented()
    }
  }

  /**
   * A null name, or one not in DARA_2_SCALE_NAMES, gives a Dara1Adapter. A listed name gives a
   * Dara2Adapter built with the current ftUser, which is null until syncUser has run. The cast to
   * DaraScanner throws if scanner holds anything else.
   */
  private fun getScaleAdapter(context: Context, scaleName: String?): BaseScaleAdapter {
    if (scaleName == null) {
      return Dara1Adapter(this, scanner, context)
    }
    return if (Constants.DARA_2_SCALE_NAMES.contains(scaleName))
        Dara2Adapter(context, this, (scanner as DaraScanner), ftUser)
    else Dara1Adapter(this, scanner, context)
  }

  /**
   * Only the handlers of the two method channels and of the device and settings streams are
   * removed here. The channel references themselves are kept.
   */
  override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
    if (scanControlChannel != null) {
      scanControlChannel?.setMethodCallHandler(null)
    }
    if (scaleControlChannel != null) {
      scaleControlChannel?.setMethodCallHandler(null)
    }
    if (deviceChannel != null) {
      deviceChannel?.setStreamHandlerFactory(null)
    }
    if (settingsStatusChannel != null) {
      settingsStatusChannel?.setStreamHandlerFactory(null)
    }
  }

  /**
   * Both SDKs are initialised on each activity attach. The second SDK's init result is only logged
   * and never reported to Dart.
   */
  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    AiFitSDK.getInstance().init(binding.activity)
    QNBleApi.getInstance(binding.activity).initSdk(Constants.DARA_2_APP_ID, Constants.DARA_2_CONFIG_FILE_PATH, object : QNResultCallback {
      override fun onResult(code: Int, msg: String?) {
        Log.d(this@DorriroScalePlugin.TAG, "Initialization file $msg")
      }
    })
    // Covers the case where no scale name was stored when initChannels ran. The null name then
    // yields a Dara1Adapter.
    if (scaleAdapter == null)
        scaleAdapter = getScaleAdapter(context, scaleStorage?.lastConnectedScaleName)
    activity = binding.activity
    scaleAdapter?.bindActivity(binding.activity)
  }

  /**
   * The activity reference is dropped so a later connect or reinit does not bind the adapter to an
   * activity being recreated.
   */
  override fun onDetachedFromActivityForConfigChanges() {
    activity = null
    scaleAdapter?.unbindActivity()
  }

  /**
   * Restores the activity after a configuration change and binds the current adapter to it again.
   */
  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    activity = binding.activity
    scaleAdapter?.bindActivity(binding.activity)
  }
  override fun onDetachedFromActivity() {
    activity = null
    scaleAdapter?.unbindActivity()
  }

  /**
   * Scan results from either scale family go to the single device stream.
   */
  override fun getAicareDevice(broadData: BroadData?, additionalInfo: String) {
    deviceHandler.getAicareDevice(broadData, additionalInfo)
  }

  override fun getDara2Device(scanBean: QNBleDevice?, additionalInfo: String) {
    deviceHandler.getDara2Device(scanBean, additionalInfo)
  }

  /**
   * Only changes are forwarded. For example, states 2 then 2 send one event, while 2 then 3 send
   * two, each with connection true. States 1, 2 and 3 count as connected, and any other value as
   * disconnected.
   */
  override fun onStateChanged(deviceAddress: String?, state: Int) {
    if (oldScaleState == state) return
    oldScaleState = state
    stateChangedHandler.onStateChanged(deviceAddress, state)
    if (state == 3 || state == 1 || state == 2) {
      connectionStateChangedHandler.onConnectionStateChanged(true)
    } else connectionStateChangedHandler.onConnectionStateChanged(false)
  }

  /**
   * Answers a pending connect once with the reported state. Later calls find null and do nothing.
   */
  override fun onConnectionChange(isConnected: Boolean) {
    deviceConnectionResult?.success(isConnected)
    deviceConnectionResult = null
  }

  /**
   * Body data is interpreted with the app mode and FTUser from the last syncUser.
   */
  override fun onGetDara2BodyMeasurement(data: QNScaleData?) {
    bodyDataHandler.onGetDara2BodyMeasurement(data, appMode, ftUser)
  }

  override fun onGetSettingStatus(status: Int) {
    settingsStatusHandler.onGetSettingStatus(status)
  }

  override fun onGetResult(mode: Int, result: String?) {
    resultHandler.onGetResult(mode, result)
  }

  override fun onGetRealTimeWeight(weight: Double) {
    weightDataHandler.onGetWeightData(weight)
  }

  /**
   * Fat data uses the User and app mode from the last syncUser, so both are null or default before
   * that call.
   */
  override fun onGetFatData(success: Boolean, fatData: BodyFatData?) {
    bodyDataHandler.onGetFatData(success, fatData, user, appMode)
  }

  /**
   * Decimal info, errors and algorithm info are only logged and are not sent to any stream.
   */
  override fun onGetDecimalInfo(decimalInfo: DecimalInfo?) {
    Log.d("[SCALE]", "On get decimal info: $decimalInfo")
  }

  override fun onError(message: String?, code: Int) {
    Log.d("[SCALE]", "On error: $message $code")
  }

  override fun onGetAlgorithmInfo(algorithmInfo: AlgorithmInfo?) {
    Log.d("[SCALE]", "On get algorithm info: $algorithmInfo")
  }

  override fun onServiceBinded(service: WBYService.WBYBinder?) {
    try {
      // The stored Result is cleared once answered, so a later bind does not answer it again.
      deviceConnectionResult?.success(true)
    } catch (e: Exception) {}
    // Any exception from success is swallowed, and the reply is dropped either way.
    deviceConnectionResult = null
    // Storing the service makes later connects to scales not in DARA_2_SCALE_NAMES answer at once.
    // It also lets syncUnit and syncUser reach the service.
    bindedService = service
  }

  /**
   * Emits a disconnected event and forgets the service, so later connects wait again and
   * isConnected relies on the adapter.
   */
  override fun onServiceUnbinded() {
    connectionStateChangedHandler.onConnectionStateChanged(false)
    bindedService = null
  }

  /**
   * Channel names, method names and argument keys must match the Dart side exactly. An unknown
   * method name falls through to notImplemented.
   */
  companion object {
    const val SCAN_CONTROL_CHANNEL = "scan_control"
    const val SCALE_CONTROL_CHANNEL = "scale_control"
    const val START_SCAN_METHOD = "startScan"
    const val CONNECT_DEVICE_METHOD = "connectDevice"
    const val DISCONNECT_DEVICE_METHOD = "disconnectDevice"
    const val STOP_SCAN_METHOD = "stopScan"
    const val IS_CONNECTED_METHOD = "isConnected"
    const val SYNC_UNIT_METHOD = "syncUnit"
    const val SYNC_USER_METHOD = "syncUser"
    const val AIRCARE_DEVICES_STREAM_CHANNEL = "aircare_devices_stream"
    const val STATE_CHANGED_STREAM_CHANNEL = "state_changed_stream"
    const val SETTINGS_STATUS_STREAM_CHANNEL = "settings_status_stream"
    const val RESULT_STREAM_CHANNEL = "result_stream"
    const val WEIGHT_DATA_STREAM_CHANNEL = "weight_data_stream"
    const val FAT_DATA_STREAM_CHANNEL = "fat_data_stream"
    const val CONNECTION_STATE_STREAM_CHANNEL = "connection_state_stream"
    const val ADDRESS_KEY = "address"
    const val NAME_KEY = "name"
    const val SEX_KEY = "sex"
    const val AGE_KEY = "age"
    const val DATE_OF_BIRTH = "dateOfBirth"
    const val WEIGHT_KEY = "weight"
    const val HEIGHT_KEY = "height"
    const val ADC_KEY = "adc"
    const val APP_MODE_KEY = "appMode"
    const val RE_INIT_BLE_SERVICES = "reInitBleServices"
  }
}
