/*
 * Builds a log-entry filter that keeps an entry only if it passes the level threshold, the query
 * matcher and the process choice.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import com.android.tools.idea.logcat.standalone.core.LogEntry
import com.android.tools.idea.logcat.standalone.core.LogLevel
import com.android.tools.idea.logcat.standalone.core.LogQueryMatcher
import com.elsatix.logcactus.presentation.logcat.ProcessOption

/**
 * Level + query + process combined predicate.
 */
internal class LevelAndProcessPredicate(
  private val level: String,
  private val matcher: LogQueryMatcher,
  private val process: ProcessOption,
) : (LogEntry) -> Boolean {
  /**
   * The && chain stops at the first failing check, and process.all skips the process check so
   * every process passes.
   */
  override fun invoke(e: LogEntry) =
    LogLevel.isAtLeast(e.level, level) &&
      matcher.matches(e) &&
      (process.all || process.matches(e))
}
