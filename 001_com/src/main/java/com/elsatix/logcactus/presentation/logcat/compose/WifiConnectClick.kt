/*
 * Sends the connect address to ui.wifiConnect, reading the state when clicked rather than when
 * built.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.runtime.MutableState

internal class WifiConnectClick(
    private val ui: ComposeUiBridge,
    private val connectAddress: MutableState<String>,
) : () -> Unit {
    override fun invoke() { ui.wifiConnect(connectAddress.value) }
}
