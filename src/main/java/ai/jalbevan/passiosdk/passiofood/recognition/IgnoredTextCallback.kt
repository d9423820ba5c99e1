/*
 * Discards every text string it receives, because invoke does nothing.
 */
package ai.jalbevan.passiosdk.passiofood.recognition

object IgnoredTextCallback : (String) -> Unit {
    override fun invoke(it: String) {
    }
}
