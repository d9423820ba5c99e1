/*
 * Application entry point that, when the process starts, sets up three watch SDKs and then
 * subscribes to phone events: notifications, SMS changes and call-state broadcasts. onCreate fixes
 * the order: initAtria10, initAtria20, initAtria3b, then initCommon. The only shared state is
 * bleService, which the binding callbacks fill in and clear some time after initAtria20 asks to
 * bind.
 */
package com.example.watch_flutter_plugin

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.net.Uri
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.telephony.TelephonyManager
import android.util.Log

import com.example.watch_flutter_plugin.atria20.Atria20ReceiveHandler
import com.example.watch_flutter_plugin.notifications.AndroidNotificationListenerService
import com.example.watch_flutter_plugin.notifications.PhoneCallsReceiver
import com.example.watch_flutter_plugin.notifications.SmsContentObserver
import com.example.watch_flutter_plugin.utils.TAG
import com.htsmart.wristband2.WristbandApplication
import com.htsmart.wristband2.utils.WristbandLog
import com.yucheng.ycbtsdk.YCBTClient
import com.zeroner.blemidautumn.Constants
import com.zeroner.blemidautumn.bluetooth.SuperBleSDK
import com.zeroner.blemidautumn.bluetooth.impl.BleService

import io.flutter.app.FlutterApplication

class FlutterApp : FlutterApplication() {
    /**
     * Stays null until onServiceConnected casts the binder successfully, and is reset to null on
     * disconnect.
     */
    private var bleService: BleService? = null

    private val bleServiceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName?, rawBinder: IBinder?) {
            try {
                // If the binder is not a BleService.LocalBinder, the cast throws. The exception is
                // only logged, so bleService keeps its previous value.
                bleService = (rawBinder as BleService.LocalBinder).service
            }
            catch (ex: Exception) {
                Log.i(javaClass.name, "Atria 2.0 SDK Initialization exception：onServiceConnected $ex")
            }
            // SDK type 2 is applied to both the SDK and the service only when a service instance
            // was obtained.
            if (bleService != null) {
                SuperBleSDK.switchSDKTYpe(this@FlutterApp,2)
                bleService!!.setSDKType(this@FlutterApp,2)
            }
            // The receive handler is registered even when the cast above failed.
            SuperBleSDK.addBleListener(this@FlutterApp, Atria20ReceiveHandler)
        }
        override fun onServiceDisconnected(classname: ComponentName?) {
            Log.i(javaClass.name, "Atria 2.0 SDK：onServiceDisconnected")
            bleService = null
        }
    }

    /**
     * Both callbacks are empty. The binding matters only because BIND_AUTO_CREATE keeps the
     * service alive while bound.
     */
    private val notificationListenerServiceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName?, rawBinder: IBinder?) {
        }
        override fun onServiceDisconnected(classname: ComponentName?) {
        }
    }

    override fun onCreate() {
        super.onCreate()
        initAtria10()
        initAtria20()
        initAtria3b()
        initCommon()
    }

    private fun initAtria10() {
        WristbandApplication.init(this)
        WristbandApplication.setDebugEnable(false)
        WristbandLog.setLogger(object : WristbandLog.Logger {
            override fun log(level: Int, tag: String, title: String) {
                // Every SDK log call is written at debug level, whatever its level argument.
                Log.d(this.TAG, "Atria 1.0 SDK：level：$level，tag：$tag，title：$title")
            }
        })
    }

    private fun initAtria20() {
        val intent = Intent(this, BleService::class.java)
        // Stopping a previously started instance first means the service's lifetime is then
        // governed by this binding alone.
        stopService(intent)
        // Binding is asynchronous, so bleService is still null when this method returns.
        bindService(intent, bleServiceConnection, BIND_AUTO_CREATE)
        Constants.Debug.LOG_FLAG = false
        Constants.Debug.DEBUG = false
    }

    private fun initAtria3b() {
        YCBTClient.initClient(applicationContext, true)
    }

    private fun initCommon() {
        bindNotificationListenerService()
        registerSmsContentObserver()
        registerPhoneCallsReceiver()
    }

    private fun bindNotificationListenerService() {
        val intent = Intent(this, AndroidNotificationListenerService::class.java)
        stopService(intent)
        bindService(intent, notificationListenerServiceConnection, BIND_AUTO_CREATE)
    }

    private fun registerSmsContentObserver() {
        try {
            val smsContentObserver =
                SmsContentObserver(applicationContext, Handler(Looper.getMainLooper()))
            val uri: Uri = Uri.parse("content://sms")
            // Descendant notifications are enabled, so changes under sub-paths of the SMS URI also
            // reach the observer. Any exception is printed and swallowed, and startup continues
            // without the observer.
            applicationContext?.contentResolver?.registerContentObserver(uri, true, smsContentObserver)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    private fun registerPhoneCallsReceiver() {
        val receiver: BroadcastReceiver = PhoneCallsReceiver()
        val filter = IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
        // The receiver is registered on the application for phone state changes only.
        registerReceiver(receiver, filter)
    }
}
