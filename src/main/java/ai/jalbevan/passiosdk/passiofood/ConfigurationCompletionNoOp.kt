/*
 * Completion callback that accepts a JalbevanStatus and does nothing with it.
 */
package ai.jalbevan.passiosdk.passiofood

import ai.jalbevan.passiosdk.core.config.JalbevanStatus

internal object ConfigurationCompletionNoOp : (JalbevanStatus) -> Unit {
    override fun invoke(p1: JalbevanStatus) {

    }
}
