package com.elsatix.logcactus.presentation.logcat.compose

import com.android.tools.idea.logcat.standalone.core.LogEntry
import com.elsatix.logcactus.standalone.SessionFile

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Builds the comparison report on the default dispatcher and hands it to the bridge.
 */
internal class CompareWithSessionTask(
  private val owner: ComposeUiBridge,
  private val baseline: SessionFile.Session,
  private val current: List<LogEntry>,
  private val file: File,
) {
  suspend operator fun invoke() {
    val md = withContext(Dispatchers.Default) { BuildCompareMarkdown(baseline, current, file)() }

    owner.compareReport = md
  }
}
