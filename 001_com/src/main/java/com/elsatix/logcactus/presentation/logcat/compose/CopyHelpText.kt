/*
 * Click handler that copies the text from HelpContent.asText() to the clipboard and shows no
 * notice afterwards.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

internal class CopyHelpText(private val clipboard: ClipboardManager) : () -> Unit {
    override fun invoke() {
        clipboard.setText(AnnotatedString(HelpContent.asText()))
    }
}
