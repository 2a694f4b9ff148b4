package com.elsatix.logcactus.presentation.logcat.compose

import com.android.tools.idea.logcat.standalone.core.LogEntry

// Bookmark text is produced by the current formatter (ui.formatForCanvas).
internal class CanvasViewStateBookmarkTextOf(
    private val ui: ComposeUiBridge,
) : (LogEntry) -> CharSequence {

    override fun invoke(it: LogEntry): CharSequence {
        return ui.formatForCanvas(it).text
    }
}
