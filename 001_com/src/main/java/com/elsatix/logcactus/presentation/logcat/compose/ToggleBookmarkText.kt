package com.elsatix.logcactus.presentation.logcat.compose

import com.elsatix.logcactus.presentation.logcat.RenderedLine

internal object ToggleBookmarkText : (RenderedLine) -> CharSequence {
    override fun invoke(it: RenderedLine): CharSequence = it.text.text
}
