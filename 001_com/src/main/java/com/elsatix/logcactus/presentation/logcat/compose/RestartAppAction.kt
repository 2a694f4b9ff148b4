/*
 * Zero-argument callback that forwards a click to the bridge's restartApp method.
 */
package com.elsatix.logcactus.presentation.logcat.compose

internal class RestartAppAction(
    private val ui: ComposeUiBridge,
) : () -> Unit {
    override fun invoke() {
        ui.restartApp()
    }
}
