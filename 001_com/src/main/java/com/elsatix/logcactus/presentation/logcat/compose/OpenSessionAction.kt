/*
 * Zero-argument callback that forwards a click to the bridge's openSession method.
 */
package com.elsatix.logcactus.presentation.logcat.compose

internal class OpenSessionAction(
    private val ui: ComposeUiBridge,
) : () -> Unit {
    override fun invoke() {
        ui.openSession()
    }
}
