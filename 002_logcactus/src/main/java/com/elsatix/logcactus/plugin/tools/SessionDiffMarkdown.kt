/*
 * Builds a Markdown comparison between a saved session's entries and the current log entries.
 */
package com.elsatix.logcactus.plugin.tools

import com.android.tools.idea.logcat.standalone.core.LogEntry
import com.elsatix.logcactus.presentation.logcat.SessionDiff
import com.elsatix.logcactus.standalone.SessionFile
import java.io.File

class SessionDiffMarkdown(
    private val base: SessionFile.Session,
    private val current: List<LogEntry>,
    private val file: File,
) {
    suspend operator fun invoke(): String = run {
        val report = SessionDiff.compute(base.entries, current)
        // The two sides are labelled with the session file's name and the fixed text current
        // buffer.
        SessionDiff.toMarkdown(report, file.name, "current buffer")
    }

}
