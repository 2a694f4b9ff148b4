/*
 * Function object that sets the bridge's wifiDialog flag to true on each call.
 */
package com.elsatix.logcactus.presentation.logcat.compose

private class SetWifiDialogAction(
    private val ui: ComposeUiBridge,
) : () -> Unit {
    override fun invoke() { ui.wifiDialog = true }
}
