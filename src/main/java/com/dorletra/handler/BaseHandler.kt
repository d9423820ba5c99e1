/*
 * Holds the Flutter event sink only from onListen until onCancel, so subclasses' eventSink?. calls
 * do nothing outside that window, and takes JSON encoding from GsonHelper.customGson.
 */
package com.dorletra.handler

import com.dorletra.helper.GsonHelper
import com.google.gson.Gson

import io.flutter.plugin.common.EventChannel

open class BaseHandler: EventChannel.StreamHandler {
    protected var eventSink: EventChannel.EventSink? = null
    protected val gson: Gson = GsonHelper.customGson

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

}
