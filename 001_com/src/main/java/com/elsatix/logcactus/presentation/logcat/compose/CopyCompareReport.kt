/*
 * Click handler that puts the comparison report on the clipboard as an AnnotatedString, then
 * passes a confirmation message to the bridge's showNotice.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

internal class CopyCompareReport(
    private val clipboard: ClipboardManager,
    private val report: String,
    private val ui: ComposeUiBridge,
) : () -> Unit {
    override fun invoke() {
        clipboard.setText(AnnotatedString(report))
        ui.showNotice("Comparison copied")
    }
}
