/*
 * Callback that raises the bridge's wifiDialog flag instead of calling a bridge method.
 */
package com.elsatix.logcactus.presentation.logcat.compose

internal class ShowWifiDialogAction(
    private val ui: ComposeUiBridge,
) : () -> Unit {
    override fun invoke() {
        ui.wifiDialog = true
    }
}
