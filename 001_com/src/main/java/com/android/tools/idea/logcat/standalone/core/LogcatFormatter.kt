/*
 * Renders a log entry as a single text line led by a millisecond time of day.
 */
package com.android.tools.idea.logcat.standalone.core

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

class LogcatFormatter {
    fun format(entry: LogEntry): String {
        val time = FORMATTER.format(Instant.ofEpochMilli(entry.timestamp))
        // For example, "[09:05:01.042] [I] net(311): up".
        return "[$time] [${entry.level}] ${entry.tag}(${entry.pid}): ${entry.message}"
    }

    companion object {
        /**
         * The zone is the JVM default read when the class loads; with UTC, timestamp 0 prints as
         * 00:00:00.000.
         */
        private val FORMATTER = DateTimeFormatter.ofPattern("HH:mm:ss.SSS").withZone(ZoneId.systemDefault())
    }
}
