/*
 * Stores each new text layout in shared state, the kind of holder detectLinkTaps reads to resolve
 * tap positions.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextLayoutResult

private class TextLayoutCapture(
    private val textLayout: MutableState<TextLayoutResult?>
) : (TextLayoutResult) -> Unit {

    override fun invoke(layout: TextLayoutResult) {
        textLayout.value = layout
    }
}
