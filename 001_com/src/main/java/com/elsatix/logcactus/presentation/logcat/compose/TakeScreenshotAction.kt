package com.elsatix.logcactus.presentation.logcat.compose

internal class TakeScreenshotAction(
    private val receiver: ComposeUiBridge,
) : () -> Unit {
    override fun invoke() {
        receiver.takeScreenshot()
    }
}
