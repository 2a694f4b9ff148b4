/*
 * Returns, in their original order, the entries whose level reaches the criteria's minimum and
 * that the query matcher accepts.
 */
package com.android.tools.idea.logcat.standalone.core

class LogcatFilterEngine {
    fun filter(source: List<LogEntry>, criteria: LogcatFilterCriteria): List<LogEntry> {
        // One matcher is built per call and reused for every entry.
        val matcher = LogQueryMatcher(
            criteria.query,
            criteria.isRegex,
            criteria.isCaseSensitive,
            criteria.minePackage,
        )
        return source.filter { entry ->
            LogLevel.isAtLeast(entry.level, criteria.minLevel) && matcher.matches(entry)
        }
    }
}
