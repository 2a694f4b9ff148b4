package com.elsatix.logcactus.presentation.logcat.compose

internal class OpenSessionAction(
    private val receiver: ComposeUiBridge,
) : () -> Unit {
    override fun invoke() {
        receiver.openSession()
    }
}
