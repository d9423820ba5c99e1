/*
 * Invokes the onSDKReady held by ConfigureRunnable, three outer links up.
 */
package ai.jalbevan.passiosdk.passiofood

internal class ConfigureStatusPostedRunnable(val outer: ConfigureLicenseFetchedRunnable) :
    Runnable {
    override fun run() {
        outer.outer.outer.onSDKReady()
    }
}
