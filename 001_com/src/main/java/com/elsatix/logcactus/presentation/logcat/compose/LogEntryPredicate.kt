/*
 * Tests whether a log entry passes the current filter, checking the level minimum, then the query
 * matcher, then the process option.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import com.android.tools.idea.logcat.standalone.core.LogEntry
import com.android.tools.idea.logcat.standalone.core.LogLevel
import com.android.tools.idea.logcat.standalone.core.LogQueryMatcher
import com.elsatix.logcactus.presentation.logcat.ProcessOption

private class LogEntryPredicate(
      private val lvl: String,
      private val matcher: LogQueryMatcher,
      private val process: ProcessOption,
  ) : (LogEntry) -> Boolean {
      /**
       * Checks stop at the first failure, and when process.all is set the process match is
       * skipped.
       */
      override fun invoke(e: LogEntry): Boolean = LogLevel.isAtLeast(e.level, lvl) && matcher.matches(e) && (process.all || process.matches(e))
  }
