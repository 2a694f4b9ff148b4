package com.elsatix.logcactus.presentation.logcat.compose

/** Starts a Wi-Fi scan through the [ui] bridge. */
private class WifiScanAction(private val ui: ComposeUiBridge) : () -> Unit {
    override fun invoke() = ui.wifiScan()
}
