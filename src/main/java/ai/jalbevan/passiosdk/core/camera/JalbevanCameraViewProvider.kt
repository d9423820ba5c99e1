/*
 * Supplies the lifecycle owner and preview view a camera proxy binds to and draws into.
 */
package ai.jalbevan.passiosdk.core.camera

import androidx.camera.view.PreviewView
import androidx.lifecycle.LifecycleOwner

interface JalbevanCameraViewProvider {

    fun requestCameraLifecycleOwner(): LifecycleOwner

    fun requestPreviewView(): PreviewView
}
