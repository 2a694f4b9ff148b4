/*
 * Maps a tap position to a character offset in the line's last recorded layout. It then opens the
 * first URL-tagged annotation at that offset.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.TextLayoutResult
import com.elsatix.logcactus.presentation.logcat.RenderedLine

internal class UrlTapHandler(
    private val line: RenderedLine,
    private val textLayout: MutableState<TextLayoutResult?>,
) : (Offset) -> Unit {
    override fun invoke(pos: Offset) {
        // Taps that arrive before any layout is recorded are ignored.
        val layout = textLayout.value ?: return
        val offset = layout.getOffsetForPosition(pos)
        line.text
            .getStringAnnotations("URL", offset, offset)
            .firstOrNull()
            ?.let { openUrl(it.item) }
    }
}
