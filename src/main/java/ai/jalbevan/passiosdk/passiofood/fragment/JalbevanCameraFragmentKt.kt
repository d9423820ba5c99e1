@file:JvmName("JalbevanCameraFragmentKt")

package ai.jalbevan.passiosdk.passiofood.fragment

import android.Manifest

/**
 * This code must not be reused by other permission requests in the host.
 */
internal const val REQUEST_CODE_PERMISSIONS = 581
internal val REQUIRED_PERMISSIONS = arrayOf(Manifest.permission.CAMERA)
