/*
 * Maps a tap on a rendered log line to a text offset via the captured layout and opens the URL
 * annotated there, if any.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.text.TextLayoutResult
import com.elsatix.logcactus.presentation.logcat.RenderedLine

internal suspend fun PointerInputScope.detectLinkTaps(
    line: RenderedLine,
    textLayout: MutableState<TextLayoutResult?>
) {
    // Taps that arrive before a layout is captured do nothing, and where URL annotations overlap
    // the offset, the first one wins.
    detectTapGestures(onTap = { pos ->
        val layout = textLayout.value ?: return@detectTapGestures
        val offset = layout.getOffsetForPosition(pos)
        val range = line.text.getStringAnnotations("URL", offset, offset).firstOrNull()
        if (range != null) openUrl(range.item)
    })
}
