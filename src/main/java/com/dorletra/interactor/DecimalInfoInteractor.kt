/*
 * Callback that receives DecimalInfo from the aicare library, possibly null.
 */
package com.dorletra.interactor

import aicare.net.cn.iweightlibrary.entity.DecimalInfo

interface DecimalInfoInteractor {
    fun onGetDecimalInfo(decimalInfo: DecimalInfo?)
}
