package com.elsatix.logcactus.presentation.logcat.compose

private class TakeScreenshotAction(
    private val receiver: ComposeUiBridge,
) : () -> Unit {
    override fun invoke() {
        receiver.takeScreenshot()
    }
}
