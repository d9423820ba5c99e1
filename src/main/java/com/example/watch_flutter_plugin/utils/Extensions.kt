/*
 * Serializes any object to a JSON string, using a new Gson instance on each call.
 */
package com.example.watch_flutter_plugin.utils

import com.google.gson.Gson

fun Any.toJson(): String {
    return Gson().toJson(this)
}
