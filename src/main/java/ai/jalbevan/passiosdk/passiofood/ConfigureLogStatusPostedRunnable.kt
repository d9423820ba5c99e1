/*
 * Invokes the onSDKReady held by ConfigureLogRunnable, three outer links up.
 */
package ai.jalbevan.passiosdk.passiofood

internal class ConfigureLogStatusPostedRunnable(val outer: ConfigureLogLicenseFetchedRunnable) : Runnable {
    override fun run() {
        outer.outer.outer.onSDKReady()
    }

}
