/*
 * Reports discovered scales from both libraries in one shape. Each callback maps its device's
 * address or mac, name and rssi, plus the caller's additionalInfo, into a DeviceAddress JSON
 * event. A null device is logged and skipped without any event, and an exception while building or
 * encoding sends an error event instead.
 */
package com.dorletra.handler

import aicare.net.cn.iweightlibrary.entity.BroadData

import android.util.Log

import com.dorletra.entity.DeviceAddress
import com.dorletra.interactor.DeviceInteractor
import com.qn.device.out.QNBleDevice

class DeviceHandler: BaseHandler(), DeviceInteractor {

    override fun getAicareDevice(broadData: BroadData?, additionalInfo: String) {
        Log.d("SCALE", "Broad data = $broadData")
        if(broadData != null) {
            try {
                eventSink?.success(gson.toJson(DeviceAddress(broadData.address, broadData.name, broadData.rssi, additionalInfo)))
            } catch (e: Exception) {
                eventSink?.error("", "", "")
            }
        }
    }

    override fun getDara2Device(device: QNBleDevice?, additionalInfo: String) {
        Log.d("SCALE", "Broad data = $device")
        if(device != null) {
            try {
                eventSink?.success(gson.toJson(DeviceAddress(device.mac, device.name, device.rssi, additionalInfo)))
            } catch (e: Exception) {
                eventSink?.error("", "", "")
            }
        }
    }
}
