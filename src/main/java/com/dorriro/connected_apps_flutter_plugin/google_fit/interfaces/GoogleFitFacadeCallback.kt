package com.dorriro.connected_apps_flutter_plugin.google_fit.interfaces

/**
 * Notified when permissions have been revoked.
 */
interface GoogleFitFacadeCallback {

    /**
     * Called when the user has revoked permissions.
     */
    fun revokePermissionCallback()
}
