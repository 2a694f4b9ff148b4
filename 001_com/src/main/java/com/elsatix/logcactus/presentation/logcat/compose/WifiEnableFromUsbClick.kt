/*
 * Forwards the click to ui.wifiEnableFromUsb, with no arguments or state.
 */
package com.elsatix.logcactus.presentation.logcat.compose

internal class WifiEnableFromUsbClick(
    private val ui: ComposeUiBridge,
) : () -> Unit {
    override fun invoke() { ui.wifiEnableFromUsb() }
}
