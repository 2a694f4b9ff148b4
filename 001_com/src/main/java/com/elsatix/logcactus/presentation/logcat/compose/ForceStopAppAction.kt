/*
 * Zero-argument callback that forwards a click to the bridge's forceStopApp method.
 */
package com.elsatix.logcactus.presentation.logcat.compose

internal class ForceStopAppAction(
    private val receiver: ComposeUiBridge,
) : () -> Unit {
    override fun invoke() {
        receiver.forceStopApp()
    }
}
