/*
 * Zero-argument callback that forwards a click to the bridge's wifiDisconnect method.
 */
package com.elsatix.logcactus.presentation.logcat.compose

internal class WifiDisconnectAction(
    private val ui: ComposeUiBridge,
) : () -> Unit {
    override fun invoke() {
        ui.wifiDisconnect()
    }
}
