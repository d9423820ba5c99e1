/*
 * Receives scanned devices: a QNBleDevice through getDara2Device or BroadData through
 * getAicareDevice, each with extra text.
 */
package com.dorletra.interactor

import aicare.net.cn.iweightlibrary.entity.BroadData

import com.qn.device.out.QNBleDevice

interface DeviceInteractor {
    fun getDara2Device(deviceData: QNBleDevice?, additionalInfo: String)
    fun getAicareDevice(broadData: BroadData?, additionalInfo: String)
}
