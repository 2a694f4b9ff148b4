/*
 * Maps a log entry to the text of the bridge's canvas formatting, dropping the rest of the
 * formatted result.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import com.android.tools.idea.logcat.standalone.core.LogEntry

private class BookmarkTextOf(private val ui: ComposeUiBridge) : (LogEntry) -> CharSequence {
        override fun invoke(it: LogEntry): CharSequence = ui.formatForCanvas(it).text
    }
