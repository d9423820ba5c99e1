/*
 * Callback through which the SDK reports each new JalbevanStatus.
 */
package ai.jalbevan.passiosdk.core.config

interface JalbevanStatusListener {
    fun onJalbevanStatusChanged(status: JalbevanStatus)
}
