package com.example.watch_flutter_plugin.utils

import android.util.Log
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Launches [block] and only logs what it throws, so a failure does not crash the app.
 */
fun CoroutineScope.launchSilent(block: suspend CoroutineScope.() -> Unit): Job =
    launch(CoroutineExceptionHandler { _, e -> Log.e("launchSilent", "coroutine failed", e) }, block = block)
