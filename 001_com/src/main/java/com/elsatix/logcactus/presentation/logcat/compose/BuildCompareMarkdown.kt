package com.elsatix.logcactus.presentation.logcat.compose

import com.android.tools.idea.logcat.standalone.core.LogEntry
import com.elsatix.logcactus.presentation.logcat.SessionDiff
import com.elsatix.logcactus.standalone.SessionFile

import java.io.File

/**
 * Diffs the baseline session against the current buffer of logs and renders the markdown report.
 */
internal class BuildCompareMarkdown(
  private val baseline: SessionFile.Session,
  private val current: List<LogEntry>,
  private val file: File,
) {
  operator fun invoke(): String {
    val diff = SessionDiff.compute(baseline.entries, current)
    return SessionDiff.toMarkdown(diff, file.nameWithoutExtension, "current buffer")
  }
}
