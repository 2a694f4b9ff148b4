package com.elsatix.logcactus.presentation.logcat

import com.elsatix.logcactus.standalone.AppVersion
import com.elsatix.logcactus.standalone.DeviceInfo
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

/**
 * Builds a bug report from the user's current lens onto the log: which device
 * and app it is from, a one-line snapshot of why (filter + level), and the
 * filtered lines in a fenced block ready to paste into an issue tracker.
 *
 * The caller supplies the clock and device info.
 */
object BugReport {

    fun build(
        now: ZonedDateTime,
        device: DeviceInfo?,
        app: AppVersion?,
        filter: String,
        minLevel: String,
        lines: List<String>,
        source: String,
    ): String {
        val sb = StringBuilder()
        sb.append("## Bug report\n\n")
        sb.append("- **Date:** ").append(DATE.format(now)).append('\n')

        device?.let {
            sb.append("- **Device:** ").append(it.title).append('\n')
            if (it.androidRelease.isNotBlank()) {
                sb.append("- **Android:** ").append(it.androidRelease)
                if (it.sdk.isNotBlank()) sb.append(" (API ").append(it.sdk).append(')')
                sb.append('\n')
            }
            if (it.fingerprint.isNotBlank()) {
                sb.append("- **Build:** ").append(it.fingerprint).append('\n')
            }
        }

        app?.let {
            sb.append("- **App:** ").append(it.packageName)
            listOf(it.versionName, it.versionCode.takeIf(String::isNotBlank)?.let { c -> "($c)" })
                .filterNotNull()
                .filter(String::isNotBlank)
                .joinToString(" ")
                .takeIf(String::isNotBlank)
                ?.let { v -> sb.append(' ').append(v) }
            sb.append('\n')
        }

        val trimmedFilter = filter.trim()
        if (trimmedFilter.isNotEmpty() || minLevel != "VERBOSE") {
            sb.append("- **Filter:** ")
            if (trimmedFilter.isNotEmpty()) sb.append('`').append(trimmedFilter.replace('`', '\'')).append('`')
            if (minLevel != "VERBOSE") {
                if (trimmedFilter.isNotEmpty()) sb.append(", ")
                sb.append("level ≥ ").append(minLevel)
            }
            sb.append('\n')
        }
        sb.append("- **Lines:** ").append(lines.size).append(" (").append(source).append(")\n\n")

        sb.append("### Log\n\n")
        val fence = "`".repeat(maxOf(3, longestBacktickRun(lines) + 1))
        sb.append(fence).append("log\n")
        lines.forEach { sb.append(it.trimEnd()).append('\n') }
        sb.append(fence).append('\n')
        return sb.toString()
    }

    // Local date and time with a numeric UTC offset.
    private val DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss XXX")

    /** So the fence outlasts any backtick run inside the logged lines. */
    private fun longestBacktickRun(lines: List<String>): Int {
        var best = 0
        for (line in lines) {
            var run = 0
            for (c in line) {
                if (c == '`') {
                    run++
                    if (run > best) best = run
                } else {
                    run = 0
                }
            }
        }
        return best
    }
}
