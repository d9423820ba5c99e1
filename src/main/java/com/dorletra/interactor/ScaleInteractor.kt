/*
 * Declares one combined listener for both scale libraries: connection and state changes, settings
 * status codes, live weight, errors with an id, binding and unbinding of the WBYService binder,
 * fat data with its stability flag, results, algorithm and decimal info, found devices of both
 * kinds, and Dara2 measurements.
 */
package com.dorletra.interactor

import aicare.net.cn.iweightlibrary.entity.AlgorithmInfo
import aicare.net.cn.iweightlibrary.entity.BodyFatData
import aicare.net.cn.iweightlibrary.entity.BroadData
import aicare.net.cn.iweightlibrary.entity.DecimalInfo
import aicare.net.cn.iweightlibrary.wby.WBYService

import com.qn.device.out.QNBleDevice
import com.qn.device.out.QNScaleData

interface ScaleInteractor {
    fun onStateChanged(deviceAddress: String?, state: Int)
    fun onGetSettingStatus(status: Int)
    fun onGetRealTimeWeight(weight: Double)
    fun onConnectionChange(isConnected: Boolean)
    fun onError(error: String?, errorId: Int)
    fun onServiceBinded(binder: WBYService.WBYBinder?)
    fun onServiceUnbinded()
    fun onGetFatData(stable: Boolean, fatData: BodyFatData?)
    fun onGetResult(resultId: Int, result: String?)
    fun onGetAlgorithmInfo(algorithmInfo: AlgorithmInfo?)
    /**
     * DaraScanner passes additionalInfo as manufacturer_data: followed by the advert's
     * manufacturer-specific data as text.
     */
    fun getDara2Device(scanBean: QNBleDevice?, additionalInfo: String)
    fun getAicareDevice(broadData: BroadData?, additionalInfo: String)
    fun onGetDecimalInfo(decimalInfo: DecimalInfo?)
    fun onGetDara2BodyMeasurement(data : QNScaleData?)
}
