/*
 * Adapts a Compose ClipboardManager into a (String) -> Unit callback, behaving like
 * ClipboardCopyLambda.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

/**
 * Copies the given text to the clipboard.
 */
internal class SearchClipboardCopyLambda(
    private val clipboardManager: ClipboardManager
) : (String) -> Unit {
    override fun invoke(text: String) {
        // Each call replaces the clipboard content with the given text as an unstyled
        // AnnotatedString.
        clipboardManager.setText(AnnotatedString(text))
    }
}
