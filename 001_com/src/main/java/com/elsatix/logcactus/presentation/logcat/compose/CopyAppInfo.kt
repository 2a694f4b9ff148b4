/*
 * Click handler that puts the app info text on the clipboard as an AnnotatedString, then passes a
 * confirmation message to the bridge's showNotice.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

internal class CopyAppInfo(
    private val clipboard: ClipboardManager,
    private val text: String,
    private val ui: ComposeUiBridge,
) : () -> Unit {
    override fun invoke() {
        clipboard.setText(AnnotatedString(text))
        ui.showNotice("App info copied")
    }
}
