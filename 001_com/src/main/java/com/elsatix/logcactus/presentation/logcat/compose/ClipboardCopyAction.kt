/*
 * Copies a string to the clipboard by wrapping it in an AnnotatedString, for use wherever a
 * (String) -> Unit callback fits.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

class ClipboardCopyAction(
    private val clipboardManager: ClipboardManager,
) : (String) -> Unit {
    override operator fun invoke(text: String) {
        clipboardManager.setText(AnnotatedString(text))
    }
}
