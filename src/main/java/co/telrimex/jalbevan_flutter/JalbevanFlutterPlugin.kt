/*
 * Bridges Flutter and the Jalbevan SDK. Calls on the jalbevan_flutter method channel are wrapped
 * in a SafeResult and routed by name to SDK setup, the food-picker screen or
 * JalbevanDataFetchHelper. Picker events go out separately, through a shared
 * FoodChannelStreamController on the food_picker_channel event channel. onAttachedToEngine must
 * run before any call, because it sets the channel, appContext and config that the other methods
 * read.
 */
package co.telrimex.jalbevan_flutter

import ai.jalbevan.passiosdk.core.config.JalbevanConfiguration
import ai.jalbevan.passiosdk.core.config.JalbevanMode
import ai.jalbevan.passiosdk.core.config.JalbevanStatus
import ai.jalbevan.passiosdk.core.config.JalbevanStatusListener
import ai.jalbevan.passiosdk.passiofood.JalbevanSDK
import android.content.Context
import android.content.Intent
import co.telrimex.jalbevan_flutter.activities.JalbevanActivity
import co.telrimex.jalbevan_flutter.fragments.RecognizerFragment
import co.telrimex.jalbevan_flutter.helpers.JalbevanDataFetchHelper
import co.telrimex.jalbevan_flutter.models.JalbevanErrorCodes
import co.telrimex.jalbevan_flutter.models.JalbevanFailure
import co.telrimex.jalbevan_flutter.models.RecognitionConfig
import co.telrimex.jalbevan_flutter.models.SafeResult
import co.telrimex.jalbevan_flutter.utils.FoodChannelStreamController
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.util.Calendar

class JalbevanFlutterPlugin : FlutterPlugin, MethodCallHandler{
  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  private lateinit var channel : MethodChannel
  /**
   * Created in onAttachedToEngine; init sets its sdkDownloadsModels flag before passing it to the
   * SDK.
   */
  private lateinit var config: JalbevanConfiguration

  companion object {
    const val methodChannelName = "jalbevan_flutter"
    const val foodPickerEventChannelName = "food_picker_channel"
    const val jalbevanSdkLicenseKey = "YOUR_JALBEVAN_LICENSE_KEY"
    /**
     * Holds the pending SafeResult from the latest openFoodPickerPage call; each new call
     * overwrites any earlier one.
     */
    var recognitionSingleResult: SafeResult? = null
    lateinit var appContext: Context
    val foodChannelStreamController = FoodChannelStreamController()
  }

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, methodChannelName)
    channel.setMethodCallHandler(this)
    appContext = flutterPluginBinding.applicationContext
    config = JalbevanConfiguration(flutterPluginBinding.applicationContext, jalbevanSdkLicenseKey)

    val eventChannel = EventChannel(flutterPluginBinding.binaryMessenger, foodPickerEventChannelName)
    eventChannel.setStreamHandler(foodChannelStreamController)
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    // Each call gets its own SafeResult, which is then answered, stored or passed on in place of
    // the raw Result.
    val safeResult = SafeResult(result)
    when (call.method) {
      "init" -> {
        val autoDownloadFiles: Boolean? = call.argument("autoDownloadFiles")
        init(safeResult, autoDownloadFiles)
      }
      "openFoodPickerPage" -> {
        // The whole argument map is parsed as the recognition config; the unchecked cast throws if
        // Flutter sent something other than a map.
        val arguments = call.arguments as Map<String, Any>
        openFoodPickerPage(safeResult, RecognitionConfig.fromJson(arguments))
      }
      "fetchFoodAndRecipeByName" -> {
        val productName = call.argument<String>("searchText")
        val limit = call.argument<Int>("limit")
        // A missing searchText becomes an empty string, while limit is passed on even when it is
        // null.
        JalbevanDataFetchHelper(safeResult).fetchFoodAndRecipeByName(productName ?: "", limit)
      }
      "fetchFoodDataByFoodName" -> {
        // food data
        val productName = call.argument<String>("searchText")
        val limit = call.argument<Int>("limit")
        JalbevanDataFetchHelper(safeResult).fetchFoodDataByFoodName(productName ?: "", limit)
      }
      "fetchFoodDataByBarcode" -> {
        // food data
        val barcode = call.argument<String>("barcode")
        JalbevanDataFetchHelper(safeResult).fetchFoodDataByBarcode(barcode ?: "")
      }
      else -> {
        safeResult.notImplemented()
      }
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
  }

  private fun init(
    result: SafeResult,
    autoDownloadFiles: Boolean?,
  ) {
    // Models are downloaded only when Flutter passes true; null or a missing argument counts as
    // false.
    config.sdkDownloadsModels = autoDownloadFiles
      ?: false

    // The listener is what answers the Flutter call. Missing files or a configuration failure
    // return a JalbevanFailure map, and readiness returns "Initialized". Any other mode leaves the
    // call pending.
    JalbevanSDK.instance.setStatusListener(object : JalbevanStatusListener {
      override fun onJalbevanStatusChanged(status: JalbevanStatus) {
        // NOT_READY with no missing files falls through to the final branch and leaves the result
        // unanswered.
        if (status.mode == JalbevanMode.NOT_READY && status.missingFiles != null && status.missingFiles!!.isNotEmpty()) {
          val jalbevanFailure = JalbevanFailure(
            JalbevanErrorCodes.FILES_MISSING,
            status.debugMessage ?: ""
          )
          l("JalbevanSDK status: JalbevanMode.NOT_READY && status.missingFiles. Return to Flutter")
          result.success(jalbevanFailure.toJson())
        }
        else if (status.mode == JalbevanMode.IS_READY_FOR_DETECTION) {
          l("JalbevanSDK status: JalbevanMode.IS_READY_FOR_DETECTION. Return to Flutter")
          result.success("Initialized")

        } else if (status.mode == JalbevanMode.FAILED_TO_CONFIGURE) {
          // Jalbevan failed to configure
          val jalbevanFailure = JalbevanFailure(
            JalbevanErrorCodes.FAILED_TO_CONFIGURE,
            status.debugMessage ?: ""
          )
          l("JalbevanSDK status: JalbevanErrorCodes.FAILED_TO_CONFIGURE. Return to Flutter")
          result.success(jalbevanFailure.toJson())
        } else {
          // JalbevanSDK is on a different state
          l("JalbevanSDK status: ${status.mode}. Do nothing.")
        }
      }
    })

    // The completion callback is empty, so the Flutter result is answered only from the status
    // listener.
    JalbevanSDK.instance.configure(config) {}
  }

  private fun openFoodPickerPage(
    result: SafeResult,
    recognitionConfig: RecognitionConfig,
  ) {
    // The Flutter call is not answered here; its result stays in the companion field.
    recognitionSingleResult = result
    val intent = Intent()
    intent.setClass(appContext, JalbevanActivity::class.java)
    // NEW_TASK is required because the activity is started from the application context rather
    // than from an activity.
    intent.flags = Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS or Intent.FLAG_ACTIVITY_NEW_TASK
    // The config is passed as an intent extra, so it must be Parcelable or Serializable.
    intent.putExtra(RecognizerFragment.FRAG_ARGS, recognitionConfig)
    appContext.startActivity(intent)
  }
}

/**
 * Prints to standard output, prefixed with the current time in epoch milliseconds.
 */
fun l(text: String){
  val timestamp = Calendar.getInstance().timeInMillis
  println("$timestamp JalbevanFlutterPlugin: $text")
}
