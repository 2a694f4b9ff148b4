/*
 * Zero-argument callback that forwards a click to the bridge's compareWithSession method.
 */
package com.elsatix.logcactus.presentation.logcat.compose

internal class CompareWithSessionAction(
    private val receiver: ComposeUiBridge,
) : () -> Unit {
    override fun invoke() {
        receiver.compareWithSession()
    }
}
