/*
 * Action that opens the deep-link dialog by setting a bridge flag.
 */
package com.elsatix.logcactus.presentation.logcat.compose

internal class OpenDeepLinkAction(
    private val ui: ComposeUiBridge,
) : () -> Unit {
    override fun invoke() {
        ui.deepLinkDialog = true
    }
}
