package com.elsatix.logcactus.presentation.logcat.compose

internal class RequestClearDataAction(
    private val receiver: ComposeUiBridge,
) : () -> Unit {
    override fun invoke() {
        receiver.requestClearData()
    }
}
