/*
 * Callback object that dismisses the info dialog by setting the bridge's infoDialog to null.
 */
package com.elsatix.logcactus.presentation.logcat.compose

internal class ClearInfoDialog(private val ui: ComposeUiBridge) : () -> Unit {
    override fun invoke() {
        ui.infoDialog = null
    }
}
