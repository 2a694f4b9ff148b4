/*
 * Passes copyBugReport a callback that puts the text it receives on the clipboard as an
 * AnnotatedString.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

internal fun ComposeUiBridge.copyBugReportToClipboard(clipboardManager: ClipboardManager) {
    copyBugReport { text ->
        clipboardManager.setText(AnnotatedString(text))
    }
}
