package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.ui.platform.ClipboardManager

internal class CopyBugReportAction(
    private val ui: ComposeUiBridge,
    private val clipboardManager: ClipboardManager,
) : Function0<Unit> {
    override fun invoke() {
        ui.copyBugReport(
            copyText = CopyTextToClipboard(clipboardManager),
        )
    }
}
