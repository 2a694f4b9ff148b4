/*
 * Stacks a list of text chunks from top to bottom, each as a monospace Text in the shared color
 * and size. An empty list gives an empty Column.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily

internal class CompareChunksContent(private val chunks: List<String>) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Each chunk gets its own Text in list order, so the chunks stay separate rows instead
            // of being joined into one string.
            chunks.forEach { chunk ->
                Text(
                    text = chunk,
                    color = TextMain,
                    fontFamily = FontFamily.Monospace,
                    fontSize = InputTextSize,
                )
            }
        }
    }
}
