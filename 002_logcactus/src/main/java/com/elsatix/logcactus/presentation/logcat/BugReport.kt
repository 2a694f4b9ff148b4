/*
 * Writes a Markdown report in a fixed order: heading, date, device and app lines, optional filter
 * line, line count with source, then the log in a fenced block. Device fields that are blank are
 * skipped. The filter line appears only when the filter is non-blank or the level is not VERBOSE.
 * longestBacktickRun sizes the fence.
 */
package com.elsatix.logcactus.presentation.logcat

import com.elsatix.logcactus.standalone.AppVersion
import com.elsatix.logcactus.standalone.DeviceInfo
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlin.math.max

/**
 * Builds a Markdown bug report: device/app context, the active filter header
 * and the given lines in a fenced block.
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
    ): String = buildString {
        appendLine("## Bug report")
        appendLine()
        appendLine("- **Date:** ${DATE.format(now)}")
        if (device != null) {
            appendLine("- **Device:** ${device.title}")
            if (device.androidRelease.isNotBlank()) {
                appendLine("- **Android:** ${device.androidRelease}" +
                    if (device.sdk.isNotBlank()) " (API ${device.sdk})" else "")
            }
            if (device.fingerprint.isNotBlank()) appendLine("- **Build:** ${device.fingerprint}")
        }
        if (app != null) {
            append("- **App:** ").append(app.packageName)
            // For example, versionName "1.2" and versionCode "34" give "1.2 (34)". A blank code is
            // dropped before wrapping, and a blank name is filtered out.
            val version = listOfNotNull(app.versionName, app.versionCode.takeIf { it.isNotBlank() }?.let { "($it)" })
                .filter { it.isNotBlank() }.joinToString(" ")
            if (version.isNotBlank()) append(' ').append(version)
            appendLine()
        }
        val f = filter.trim()
        if (f.isNotEmpty() || minLevel != "VERBOSE") {
            append("- **Filter:** ")
            // Backticks become apostrophes so the filter cannot end its inline code span.
            if (f.isNotEmpty()) append("`${f.replace('`', '\'')}`")
            // The comma appears only when both a filter text and a level are shown.
            if (minLevel != "VERBOSE") append(if (f.isNotEmpty()) ", " else "").append("level ≥ $minLevel")
            appendLine()
        }
        appendLine("- **Lines:** ${lines.size} ($source)")
        appendLine()
        appendLine("### Log")
        appendLine()
        // Fence is at least one backtick longer than any run inside the log, so
        // embedded ``` can never terminate the block early.
        val fence = "`".repeat(maxOf(3, longestBacktickRun(lines) + 1))
        appendLine("${fence}log")
        for (l in lines) appendLine(l.trimEnd())
        appendLine(fence)
    }

    /**
     * XXX prints the zone offset, such as +02:00, or Z for UTC.
     */
    private val DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss XXX")

    private fun longestBacktickRun(lines: List<String>): Int {
        var best = 0
        for (line in lines) {
            var run = 0
            // The run resets on any other character. For "a``b```", best ends at 3, so the fence
            // in build is four backticks.
            for (c in line) if (c == '`') best = max(best, ++run) else run = 0
        }
        return best
    }
}
