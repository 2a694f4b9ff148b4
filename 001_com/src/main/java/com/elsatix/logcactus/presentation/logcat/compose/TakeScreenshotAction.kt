/*
 * Zero-argument callback that forwards a click to the bridge's takeScreenshot method.
 */
package com.elsatix.logcactus.presentation.logcat.compose

internal class TakeScreenshotAction(
    private val ui: ComposeUiBridge,
) : () -> Unit {
    override fun invoke() {
        ui.takeScreenshot()
    }
}
