package com.elsatix.logcactus.presentation.logcat.compose

internal class RequestSaveSessionAction(
    private val receiver: ComposeUiBridge,
) : () -> Unit {
    override fun invoke() {
        receiver.requestSaveSession()
    }
}
