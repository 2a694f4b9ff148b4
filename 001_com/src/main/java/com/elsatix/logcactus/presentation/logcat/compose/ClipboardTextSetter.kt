/*
 * Puts a plain string on the Compose clipboard by wrapping it in an AnnotatedString that carries
 * no styling.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

internal class ClipboardTextSetter(
    private val clipboardManager: ClipboardManager,
) : (String) -> Unit {
    override fun invoke(value: String) {
        clipboardManager.setText(AnnotatedString(value))
    }
}
