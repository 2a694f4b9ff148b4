/*
 * Stores each new text layout in shared state, where UrlTapHandler later reads it to map tap
 * positions to character offsets.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextLayoutResult

internal class TextLayoutUpdater(
    private val textLayout: MutableState<TextLayoutResult?>,
) : (TextLayoutResult) -> Unit {
    override fun invoke(layout: TextLayoutResult) {
        textLayout.value = layout
    }
}
