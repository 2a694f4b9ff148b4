/*
 * Hides the Wi-Fi dialog by setting ui.wifiDialog to false.
 */
package com.elsatix.logcactus.presentation.logcat.compose

internal class WifiDialogDismiss(
    private val ui: ComposeUiBridge,
) : () -> Unit {
    override fun invoke() { ui.wifiDialog = false }
}
