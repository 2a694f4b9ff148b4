/*
 * Callback that takes a crash group and hands it to the UI bridge's crash-report copy, together
 * with a writer that puts text on the clipboard.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.ui.platform.ClipboardManager
import com.elsatix.logcactus.presentation.logcat.CrashGroup

internal class CopyCrashReportAction(
    private val ui: ComposeUiBridge,
    private val clipboardManager: ClipboardManager,
) : Function1<CrashGroup, Unit> {
    override fun invoke(group: CrashGroup) {
        ui.copyCrashReport(
            group = group,
            copyText = CopyCrashTextToClipboard(clipboardManager),
        )
    }
}
