package com.elsatix.logcactus.presentation.logcat.compose

private class RestartAppAction(
    private val receiver: ComposeUiBridge,
) : () -> Unit {
    override fun invoke() {
        receiver.restartApp()
    }
}
