/*
 * Returns true only when the given permission is currently granted to this app's context; any
 * other state gives false.
 */
package com.example.watch_flutter_plugin.utils

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

object PermissionsUtils {
    fun checkPermission(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}
