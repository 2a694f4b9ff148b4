/*
 * Turns adb logcat output in the bracketed "long" format into LogEntry objects, one line at a
 * time. A header line is parsed into a Header and kept in activeHeader. Each later non-empty
 * message line then becomes one entry carrying that header's timestamp, level, tag and pid.
 * Callers must feed lines in order, because one instance keeps this state across calls.
 */
package com.android.tools.idea.logcat.standalone.core

import java.time.LocalDateTime
import java.time.LocalTime
import java.time.MonthDay
import java.time.ZoneId
import java.time.format.DateTimeFormatter

class AdbLongLogcatParser {
    companion object {
        /**
         * Example: "[ 01-15 12:34:56.789  1234: 5678 I/MyTag ]" gives group 1 "01-15", group 2
         * "12:34:56.789", group 3 "1234", group 5 "I" and group 6 "MyTag"; the lazy tag group
         * leaves trailing spaces out.
         */
        private val HEADER =
            Regex(
                "^\\[\\s*(\\d{2}-\\d{2})\\s+(\\d{2}:\\d{2}:\\d{2}\\.\\d{3})\\s+(\\d+):\\s*(\\d+)\\s+([VDIWEAF])/(.+?)\\s*]$",
            )
        private val TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss.SSS")
    }

    private var activeHeader: Header? = null

    fun acceptLine(rawLine: String): List<LogEntry> {
        // Carriage returns from CRLF output are removed here; otherwise the anchored header regex
        // would fail to match.
        val line = if (rawLine.indexOf('\r') >= 0) rawLine.replace("\r", "") else rawLine
        val headerMatch = if (line.isNotEmpty() && line[0] == '[') HEADER.matchEntire(line) else null
        if (headerMatch != null) {
            activeHeader = parseHeader(headerMatch)
            return emptyList()
        }
        // Lines that arrive before any header are dropped.
        val header = activeHeader ?: return emptyList()
        if (line.isEmpty()) {
            return emptyList()
        }
        if (line.startsWith("--------- beginning of") || line.startsWith("--------- switch to")) {
            return emptyList()
        }
        // A multi-line message yields one entry per line, and all of them share the same header.
        return listOf(LogEntry(header.timestamp, header.level, header.tag, header.pid, line))
    }

    private fun parseHeader(match: MatchResult): Header {
        val monthDay = match.groupValues[1]
        val time = match.groupValues[2]
        val pid = match.groupValues[3].toIntOrNull() ?: 0
        // F is mapped to A before the lookup.
        val level = LogLevel.fromString(match.groupValues[5].replace("F", "A")).name
        val tag = match.groupValues[6]
        // If both parse attempts fail, the current time is kept.
        var timestamp = System.currentTimeMillis()
        val result = runCatching {
            val md = MonthDay.parse("--$monthDay")
            val now = LocalDateTime.now()
            val parsedTime = LocalTime.parse(time, TIME_FORMAT)
            var at = LocalDateTime.of(now.year, md.month, md.dayOfMonth,
                parsedTime.hour, parsedTime.minute, parsedTime.second, parsedTime.nano)
                .atZone(ZoneId.systemDefault())
            // The header has no year, so the current year is assumed. If that puts the entry more
            // than a day in the future, as with a Dec 31 line read on Jan 1, it is moved back one
            // year.
            if (at.toInstant().toEpochMilli() > System.currentTimeMillis() + java.util.concurrent.TimeUnit.DAYS.toMillis(1)) {
                at = at.minusYears(1)
            }
            timestamp = at.toInstant().toEpochMilli()
        }
        // This path is taken, for example, for "02-29" in a non-leap year, where LocalDateTime.of
        // throws. Today's date is then combined with the parsed time.
        if (result.isFailure) {
            // fallback: today
            runCatching {
                timestamp = LocalDateTime.of(LocalDateTime.now().toLocalDate(), LocalTime.parse(time, TIME_FORMAT))
                    .atZone(ZoneId.systemDefault())
                    .toInstant()
                    .toEpochMilli()
            }
        }
        return Header(timestamp, level, pid, tag)
    }

    private data class Header(val timestamp: Long, val level: String, val pid: Int, val tag: String)
}
