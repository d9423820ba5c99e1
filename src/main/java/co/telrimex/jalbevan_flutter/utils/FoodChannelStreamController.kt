/*
 * Relays food maps from native code to a Flutter EventChannel, holding the sink only while Dart is
 * listening; events sent without a listener are dropped.
 */
package co.telrimex.jalbevan_flutter.utils

import io.flutter.plugin.common.EventChannel
import java.io.Serializable

class FoodChannelStreamController: EventChannel.StreamHandler, Serializable {
    var sink: EventChannel.EventSink? = null
    fun sendFoodEvent(foodDataItem: Map<String, Any?>){
        // The null-safe call makes this do nothing before onListen or after onCancel.
        sink?.success(foodDataItem)
    }
    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        this.sink = events
    }

    override fun onCancel(arguments: Any?) {
        sink = null
    }

}
