/*
 * Gives callers the abstract JalbevanCameraProxy type, so they never depend on which
 * implementation backs it.
 */
package ai.jalbevan.passiosdk.core.camera

internal object JalbevanCameraFactory {

    /**
     * Always returns a new JalbevanCameraXProxy.
     */
    fun createJalbevanCameraProxy(
        testFolder: String? = null
    ): JalbevanCameraProxy =
        JalbevanCameraXProxy()
}
