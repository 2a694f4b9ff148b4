/*
 * Shows the given string as a single monospace Text, using TextMain and InputTextSize so it
 * matches the input text styling.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily

internal class AppInfoTextContent(private val text: String) {
    @Composable
    operator fun invoke() {
        Text(
            text = text,
            color = TextMain,
            fontFamily = FontFamily.Monospace,
            fontSize = InputTextSize,
        )
    }
}
