package com.elsatix.logcactus.presentation.logcat.compose

private class RequestClearDataAction(
    private val receiver: ComposeUiBridge,
) : () -> Unit {
    override fun invoke() {
        receiver.requestClearData()
    }
}
