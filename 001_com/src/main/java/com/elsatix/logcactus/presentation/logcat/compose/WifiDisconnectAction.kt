package com.elsatix.logcactus.presentation.logcat.compose

internal class WifiDisconnectAction(
    private val receiver: ComposeUiBridge,
) : () -> Unit {
    override fun invoke() {
        receiver.wifiDisconnect()
    }
}
