package com.dorletra.base

import android.app.Activity

//下位通讯的适配器，依据外来指令执行操作
interface BaseScaleAdapter {

    fun bindActivity(activity: Activity);
    fun unbindActivity();

    /**
     * No result or error comes back from this call.
     */
    fun connect(address: String?, name: String?);

    fun disconnect();

    fun isConnected(): Boolean;

}
