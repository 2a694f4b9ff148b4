/*
 * Forwards the click straight to ui.wifiScan and holds no state of its own.
 */
package com.elsatix.logcactus.presentation.logcat.compose

internal class WifiScanClick(
    private val ui: ComposeUiBridge,
) : () -> Unit {
    override fun invoke() { ui.wifiScan() }
}
