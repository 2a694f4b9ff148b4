/*
 * Callback that writes the given string to the Compose clipboard as an AnnotatedString, replacing
 * whatever the clipboard held before.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

internal class CopyTextToClipboard(
    private val clipboardManager: ClipboardManager,
) : Function1<String, Unit> {
    override fun invoke(text: String) {
        clipboardManager.setText(AnnotatedString(text))
    }
}
