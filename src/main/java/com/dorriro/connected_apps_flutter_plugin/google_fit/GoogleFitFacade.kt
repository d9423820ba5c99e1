/*
 * Routes Flutter method-channel calls to Google Fit, handing reads to GoogleFitDataReader and
 * writes to GoogleFitDataWriter. A permission request is a two-step chain: first the OAuth scopes
 * for the requested data types through GoogleSignIn, then the ACTIVITY_RECOGNITION runtime
 * permission. Because both steps can open system UI, the reply for the request is parked in
 * requestPermissionResult. It is answered and cleared in requestPermissions, onActivityResult or
 * onRequestPermissionsResult, depending on which step finishes the chain. Revoking disables Fit
 * and then revokes sign-in access.
 */
package com.dorriro.connected_apps_flutter_plugin.google_fit

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.dorriro.connected_apps_flutter_plugin.RESULT_FAILED
import com.dorriro.connected_apps_flutter_plugin.google_fit.interfaces.GoogleFitFacadeCallback
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.fitness.Fitness
import com.google.android.gms.fitness.FitnessOptions
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

import java.util.concurrent.TimeUnit

const val METHOD_CONNECT = "connect"
const val METHOD_DISCONNECT = "disconnect"
const val METHOD_GET_DATA = "getData"
const val METHOD_SET_DATA = "setData"
const val METHOD_HAS_PERMISSIONS = "hasPermissions"
const val METHOD_REVOKE_PERMISSIONS = "revokePermissions"
const val METHOD_REQUEST_PERMISSIONS = "requestPermissions"
const val PARAM_TYPES = "types"
const val RESULT_CODE_PERMISSION_GRANTED = 0
const val ACTIVITY_RECOGNITION_REQUEST_CODE = 1

class GoogleFitFacade(private val activity: Activity) : MethodChannel.MethodCallHandler,
    PluginRegistry.ActivityResultListener, PluginRegistry.RequestPermissionsResultListener,
    GoogleFitFacadeCallback {

  /**
   * Each pending OAuth request adds a listener that removes itself when onActivityResult delivers
   * its result code; the listeners send no channel reply themselves.
   */
  private val oAuthPermissionListeners: MutableList<OAuthPermissionsListener> = mutableListOf()

  private val googleFitDataReader = GoogleFitDataReader(this)
  private val googleFitDataWriter = GoogleFitDataWriter()
  /**
   * Reply of the pending requestPermissions call; it is set to null after answering so a later
   * callback cannot reply to it again.
   */
  var requestPermissionResult: MethodChannel.Result? = null

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    try {
      when (call.method) {
        METHOD_CONNECT -> connect(result)

        METHOD_DISCONNECT -> disconnect(result)

        METHOD_GET_DATA -> read(GoogleFitReadRequest.fromCall(call), result)

        METHOD_SET_DATA -> setData(WriteRequest.fromCall(call), result)

        METHOD_HAS_PERMISSIONS -> hasPermissions(GoogleFitPermissionsRequest.fromCall(call), result)

        METHOD_REQUEST_PERMISSIONS -> {
          // Stored before the request starts because the reply may have to come from the
          // activity-result or permission-result callbacks.
          requestPermissionResult = result
          requestPermissions(GoogleFitPermissionsRequest.fromCall(call), result)
        }

        METHOD_REVOKE_PERMISSIONS -> revokePermissions(result)

        else -> result.notImplemented()
      }
    } catch (e: Exception) {
      // Parse failures in the fromCall helpers, such as missing arguments or an unknown type, land
      // here and become an error reply coded with TAG.
      Log.e(TAG, "onMethodCall() EXCEPTION = $e")
      result.error(TAG, e.message, null)
    }
  }

  private fun connect(result: MethodChannel.Result) {
    // Connect and disconnect reply with the granted code at once, without contacting Google Fit.
    result.success(RESULT_CODE_PERMISSION_GRANTED)
  }

  private fun disconnect(result: MethodChannel.Result) {
    result.success(RESULT_CODE_PERMISSION_GRANTED)
  }

  private fun setData(request: WriteRequest, result: MethodChannel.Result) {
    googleFitDataWriter.setData(activity, request, result)
  }

  private fun hasPermissions(
    request: GoogleFitPermissionsRequest,
    result: MethodChannel.Result
  ) {
    // True only when both read and write scopes for every requested type are held and activity
    // recognition is granted.
    result.success(
      hasOAuthPermission(buildPermissionOptions(request)) && isGrantedActivityRecognitionPermission()
    )
  }

  private fun requestPermissions(
    request: GoogleFitPermissionsRequest,
    result: MethodChannel.Result
  ) {
    // When the scopes are missing, the reply comes later through requestPermissionResult in
    // onActivityResult; when they are held, it goes on to ACTIVITY_RECOGNITION at once.
    requestOAuthPermissions(buildPermissionOptions(request), onSuccess = { onOAuthPermissionsGranted() }, onError = {
      result.success(RESULT_FAILED)
    })
  }

  private fun isGrantedActivityRecognitionPermission(): Boolean {
    // Below Android Q (API 29) ACTIVITY_RECOGNITION is not a runtime permission, so it counts as
    // granted.
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(activity, Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED
  }

  private fun requestActivityRecognitionPermission() {
    if (!isGrantedActivityRecognitionPermission()) {
      ActivityCompat.requestPermissions(
        activity,
        arrayOf(Manifest.permission.ACTIVITY_RECOGNITION),
        ACTIVITY_RECOGNITION_REQUEST_CODE
      )
    }
  }

  private fun buildPermissionOptions(request: GoogleFitPermissionsRequest): FitnessOptions {
    val builder = FitnessOptions.builder()

    // Every type is added with both write and read access, so a granted check needs both; an empty
    // type list builds options with no data types.
    request.types.forEach {
      builder.addDataType(it, FitnessOptions.ACCESS_WRITE)
      builder.addDataType(it, FitnessOptions.ACCESS_READ)
    }

    return builder.build()
  }

  private fun revokePermissions(result: MethodChannel.Result?) {
    // Options with no data types, used only to look up the account and as the sign-in extension.
    val fitnessOptions = FitnessOptions.builder().build()

    // Without the permission there is nothing to revoke, so the call succeeds without touching the
    // config client.
    if (!hasOAuthPermission(fitnessOptions)) {
      result?.success(null)

      return
    }

    Fitness.getConfigClient(
      activity,
      GoogleSignIn.getAccountForExtension(activity, fitnessOptions)
    )
      .disableFit()
      .continueWithTask(Continuation<Void, Task<Void>> {
        // Runs after disableFit completes, whatever its outcome, because the continuation does not
        // inspect the task.
        val signInOptions = GoogleSignInOptions.Builder()
          .addExtension(fitnessOptions)
          .build()
        GoogleSignIn.getClient(activity, signInOptions).revokeAccess()
      })
      .addOnSuccessListener {
        result?.success(null)
      }
      .addOnFailureListener { e ->
        if (!hasOAuthPermission(fitnessOptions)) {
          result?.success(null)
        } else {
          result?.error(TAG, e.message, null)
        }
      }
  }

  private fun read(request: GoogleFitReadRequest, result: MethodChannel.Result) {
    googleFitDataReader.getData(activity, request, result)
  }

  private fun requestOAuthPermissions(
    fitnessOptions: FitnessOptions,
    onSuccess: () -> Unit,
    onError: () -> Unit
  ) {
    // When the scopes are already held, onSuccess runs synchronously and no consent UI is shown.
    if (hasOAuthPermission(fitnessOptions)) {
      onSuccess()
    } else {
      oAuthPermissionListeners.add(object : OAuthPermissionsListener {
        override fun onOAuthPermissionsResult(resultCode: Int) {
          oAuthPermissionListeners.remove(this)
        }
      })

      // Opens the consent flow; its outcome arrives in onActivityResult under
      // GOOGLE_FIT_REQUEST_CODE.
      GoogleSignIn.requestPermissions(
        activity,
        GOOGLE_FIT_REQUEST_CODE,
        GoogleSignIn.getAccountForExtension(activity, fitnessOptions),
        fitnessOptions
      )
    }
  }

  private fun hasOAuthPermission(fitnessOptions: FitnessOptions): Boolean {
    return GoogleSignIn.hasPermissions(
      GoogleSignIn.getAccountForExtension(activity, fitnessOptions),
      fitnessOptions
    )
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
    // Other request codes return false so that other listeners can handle them.
    if (requestCode == GOOGLE_FIT_REQUEST_CODE) {
      // A copy is iterated because each listener removes itself from the list during the call.
      oAuthPermissionListeners.toList().forEach {
        it.onOAuthPermissionsResult(resultCode)
      }
      // RESULT_OK moves on to activity recognition; any other code, such as a cancel, answers
      // RESULT_FAILED.
      if (resultCode == Activity.RESULT_OK) {
        onOAuthPermissionsGranted()
        return true
      }
      requestPermissionResult?.success(RESULT_FAILED)
      requestPermissionResult = null
    }

    return false
  }

  private fun onOAuthPermissionsGranted() {
    // If the runtime permission is missing, the reply stays pending until
    // onRequestPermissionsResult.
    if (!isGrantedActivityRecognitionPermission()) {
      requestActivityRecognitionPermission()
    } else {
      requestPermissionResult?.success(RESULT_CODE_PERMISSION_GRANTED)
      requestPermissionResult = null
    }
  }

  override fun onRequestPermissionsResult(
    requestCode: Int,
    permissions: Array<out String>?,
    grantResults: IntArray?
  ): Boolean {
    permissions?.let { itPermissions ->
      itPermissions.forEach {
        when (it) {
          Manifest.permission.ACTIVITY_RECOGNITION -> {
            var isGranted = false
            // Granted if any entry in grantResults is granted; for example, grantResults
            // [PERMISSION_GRANTED] gives the granted code 0.
            grantResults?.forEach { grantResult ->
              if (grantResult == PackageManager.PERMISSION_GRANTED) {
                isGranted = true
              }
            }
            if (isGranted) {
              requestPermissionResult?.success(RESULT_CODE_PERMISSION_GRANTED)
            } else {
              requestPermissionResult?.success(RESULT_FAILED)
            }
            requestPermissionResult = null
          }
        }
      }
    }
    return true
  }

  override fun revokePermissionCallback() {
    // Passes null so that the revoke sends no channel reply.
    revokePermissions(null)
  }

  companion object {
    /**
     * Code matched in onActivityResult to recognize the GoogleSignIn consent result.
     */
    private const val GOOGLE_FIT_REQUEST_CODE = 2021

    val TIME_UNIT = TimeUnit.MILLISECONDS
    const val TAG = "GoogleFitFacade"
  }

  interface OAuthPermissionsListener {
    fun onOAuthPermissionsResult(resultCode: Int)
  }
}
