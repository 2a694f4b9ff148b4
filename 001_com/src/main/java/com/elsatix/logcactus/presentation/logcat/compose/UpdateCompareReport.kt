/*
 * Builds a Markdown comparison of a saved baseline session against the current entries and stores
 * it as the bridge's compare report.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import com.android.tools.idea.logcat.standalone.core.LogEntry
import com.elsatix.logcactus.presentation.logcat.SessionDiff
import com.elsatix.logcactus.standalone.SessionFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

private suspend fun ComposeUiBridge.updateCompareReport(
      baseline: SessionFile.Session,
      current: List<LogEntry>,
      file: File,
  ) {
      // Diffing and formatting run on the Default dispatcher so that the work stays off the
      // caller's thread.
      val md = withContext(Dispatchers.Default) {
          SessionDiff.toMarkdown(
              SessionDiff.compute(baseline.entries, current),
              file.nameWithoutExtension,
              "current buffer",
          )
      }
      // Assigned after the computation returns, back in the caller's context.
      compareReport = md
  }
