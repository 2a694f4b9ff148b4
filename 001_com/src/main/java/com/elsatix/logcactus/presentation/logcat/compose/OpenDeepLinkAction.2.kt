package com.elsatix.logcactus.presentation.logcat.compose

private class OpenDeepLinkAction(
    private val ui: ComposeUiBridge,
) : () -> Unit {
    override fun invoke() {
        ui.deepLinkDialog = true
    }
}
