/*
 * Two no-argument callbacks that ask the bridge to copy a bug report, each handing it a fresh
 * ClipboardSetter built from the clipboard manager. One is bound to a single rendered line and one
 * to the whole view.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.ui.platform.ClipboardManager

import com.elsatix.logcactus.presentation.logcat.RenderedLine

internal class CopyBugReportAction(
    private val ui: ComposeUiBridge,
    private val line: RenderedLine,
    private val clipboardManager: ClipboardManager,
) : () -> Unit {
    override fun invoke() {
        ui.copyBugReport(line, ClipboardSetter(clipboardManager))
    }
}

internal class CopyViewBugReportAction(
    private val ui: ComposeUiBridge,
    private val clipboardManager: ClipboardManager,
) : Function0<Unit> {
    override fun invoke() {
        // Only copyText is passed by name; unlike the per-line action above, no line is given
        // here.
        ui.copyBugReport(
            copyText = ClipboardSetter(clipboardManager),
        )
    }
}
