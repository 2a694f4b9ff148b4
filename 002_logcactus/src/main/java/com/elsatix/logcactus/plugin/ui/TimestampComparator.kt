/*
 * Compares log entries by timestamp alone, so entries with equal timestamps compare as zero.
 */
package com.elsatix.logcactus.plugin.ui

import com.android.tools.idea.logcat.standalone.core.LogEntry

/** Orders log entries by ascending timestamp. */
internal class TimestampComparator : Comparator<LogEntry> {
    override fun compare(a: LogEntry, b: LogEntry) = compareValues(a.timestamp, b.timestamp)
}
