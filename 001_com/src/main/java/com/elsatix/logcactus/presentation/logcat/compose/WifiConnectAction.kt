package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.runtime.MutableState

/**
 * Connects to the entered address through the [ui] bridge.
 */
private class WifiConnectAction(
    private val ui: ComposeUiBridge,
    private val connectAddress: MutableState<String>,
) : () -> Unit {
    override fun invoke() = ui.wifiConnect(connectAddress.value)
}
