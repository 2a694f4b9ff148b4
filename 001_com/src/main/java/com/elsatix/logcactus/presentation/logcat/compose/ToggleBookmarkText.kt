/*
 * Maps a rendered line to its plain character sequence, taken from the line's nested text field.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import com.elsatix.logcactus.presentation.logcat.RenderedLine

internal object ToggleBookmarkText : (RenderedLine) -> CharSequence {
    override fun invoke(line: RenderedLine): CharSequence = line.text.text
}
