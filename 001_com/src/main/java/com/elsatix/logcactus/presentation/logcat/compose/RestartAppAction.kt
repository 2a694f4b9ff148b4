package com.elsatix.logcactus.presentation.logcat.compose

internal class RestartAppAction(
    private val receiver: ComposeUiBridge,
) : () -> Unit {
    override fun invoke() {
        receiver.restartApp()
    }
}
