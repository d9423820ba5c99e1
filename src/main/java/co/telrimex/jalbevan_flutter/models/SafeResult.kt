/*
 * Wraps a Flutter MethodChannel.Result so that only the first of success, error or notImplemented
 * reaches Flutter. That first call returns true, and any later call is dropped and returns false.
 */
package co.telrimex.jalbevan_flutter.models

import io.flutter.plugin.common.MethodChannel

private typealias FlutterResult = MethodChannel.Result
class SafeResult(
    val result: FlutterResult
) {

    var isCalled = false

    fun success(
        argument: Any?
    ): Boolean {
        if (isCalled) return false
        // The flag is set before forwarding, so a reply whose forwarding throws still counts as
        // sent.
        isCalled = true
        result.success(argument)
        return true
    }

    fun error(
        errorCode: String,
        errorMessage: String,
        errorDetails: String): Boolean {
        if (isCalled) return false
        isCalled = true
        result.error(errorCode, errorMessage, errorDetails)
        return true
    }

    fun notImplemented(): Boolean {
        if (isCalled) return false
        isCalled = true
        result.notImplemented()
        return true
    }

}
