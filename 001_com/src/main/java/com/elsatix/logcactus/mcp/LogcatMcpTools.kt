/*
 * Defines the five MCP tools LogCactus serves and turns each call into a text or image result.
 * Each tool is an McpTool pairing a JSON Schema made by schema() with a handler that reads
 * arguments through string() and int(), asks McpLogcatSource for data, and formats plain text.
 * get_logs is the heaviest path: it merges level and filter into one query, filters the chosen
 * pool, keeps the newest `limit` lines, then trims them again to a character budget in
 * fitToBudget. Log entries are rendered by one shared LogcatFormatter, and crash times by a clock
 * formatter in the system time zone.
 */
package com.elsatix.logcactus.mcp

import com.android.tools.idea.logcat.standalone.core.LogEntry
import com.android.tools.idea.logcat.standalone.core.LogQueryMatcher
import com.android.tools.idea.logcat.standalone.core.LogcatFormatter
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** The tools LogCactus exposes over MCP, each wired to the app window through [McpLogcatSource]. */
class LogcatMcpTools(private val source: McpLogcatSource) {
    /**
     * Shared by line(), so get_logs and the visible bug report format entries the same way.
     */
    private val formatter = LogcatFormatter()
    /**
     * Turns epoch millis into local wall-clock time with milliseconds for crash first/last stamps.
     */
    private val time: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss.SSS").withZone(ZoneId.systemDefault())

    /**
     * Builds a new list of five tools on each call.
     */
    fun all(): List<McpTool> = listOf(listDevices(), getLogs(), getCrashes(), getBugReport(), takeScreenshot())

    // -- shared pieces ----------------------------------------------------------------------------

    private fun schema(
        props: Array<Triple<String, String, String>>,
        required: List<String> = emptyList(),
    ): JsonObject = buildJsonObject {
        // Every tool here passes no required names, so "required" is always an empty array and
        // every property is optional.
        put("type", "object")
        putJsonObject("properties") {
            for ((name, type, desc) in props) {
                putJsonObject(name) {
                    put("type", type)
                    put("description", desc)
                }
            }
        }
        putJsonArray("required") { for (r in required) add(JsonPrimitive(r)) }
    }

    // -- list_devices -----------------------------------------------------------------------------

    private fun listDevices() = McpTool(
        name = "list_devices",
        description = "List Android devices known to LogCactus and the filter currently set in the " +
            "app window (which get_logs uses with scope=visible).",
        inputSchema = schema(emptyArray()),
    ) {
        // The selected id is read once and compared with each device id below to mark the active
        // tab's device.
        val selected = source.selectedDeviceId()
        val devices = source.devices()
        val view = source.viewFilter()
        val text = buildString {
            // Even with no devices, the legend and window filter lines are still appended.
            if (devices.isEmpty()) append("No devices.\n")
            for (d in devices) {
                append(if (d.id == selected) "* " else "  ").append(d.id).append(" — ").append(d.displayName)
                if (d.androidVersion.isNotBlank()) append(", Android ").append(d.androidVersion)
                if (d.apiLevel.isNotBlank()) append(" (API ").append(d.apiLevel).append(')')
                append(if (d.isEmulator) ", emulator" else ", physical").append('\n')
            }
            append("(* = device of the active tab)\n")
            append("Window filter: ").append(view.query.ifBlank { "<none>" })
            append(", level ≥ ").append(view.level)
        }
        McpToolResult.text(text)
    }

    // -- get_logs ---------------------------------------------------------------------------------

    private fun getLogs() = McpTool(
        name = "get_logs",
        description = "Read recent log lines (the newest `limit`) from the active LogCactus tab. " +
            "`filter` uses the LogCactus/Android Studio Logcat query language: `tag:Foo`, " +
            "`package:com.app`, `package:mine` (app on the device screen), `level:W` (warn and above), " +
            "`message:text`, `age:30s`, `is:crash`, `-tag:Noise` (negation), " +
            "`tag:a | tag:b`, \"quoted text\". Bare words match the message.",
        inputSchema = schema(
            arrayOf(
                Triple("filter", "string", "Query on top of the scope. Optional."),
                Triple(
                    "level", "string",
                    "Minimum level: VERBOSE, DEBUG, INFO, WARN, ERROR. Optional.",
                ),
                Triple(
                    "scope", "string",
                    "`visible` (default): lines passing the filter set in the app window. " +
                        "`buffer`: the whole buffer, ignoring it.",
                ),
                Triple("limit", "integer", "Max lines, default 200, max 2000."),
            ),
        ),
    ) { arguments ->
        val scopeAll = string(arguments, "scope") == "buffer"
        // Only minePackage is taken from the window view here; the window filter itself is applied
        // through the scope argument below.
        val view = source.viewFilter()
        // A blank level is treated as absent, so it adds no empty "level:" term.
        val minLevel = string(arguments, "level")?.takeIf { it.isNotBlank() }
        // Level becomes a query term ahead of the filter; level "W" with filter "tag:Foo" gives
        // "level:W tag:Foo". A missing part is dropped by listOfNotNull.
        val query = listOfNotNull(minLevel?.let { "level:$it" }, string(arguments, "filter"))
            .joinToString(" ")
        // Missing or non-numeric limit falls back to 200; 0 becomes 1 and 5000 becomes 2000.
        val limit = (int(arguments, "limit") ?: DEFAULT_LINES).coerceIn(1, MAX_LINES)

        // scope "buffer" reads the whole buffer; any other value, or none, reads the visible
        // entries.
        val pool = source.entries(scopeAll)
        val matcher = LogQueryMatcher(query, false, false, view.minePackage)
        // A blank query skips the matcher and keeps the whole pool.
        val matched = if (query.isBlank()) pool else pool.filter { matcher.matches(it) }
        // Only the newest `limit` matches are formatted, keeping oldest-first order.
        val candidates = matched.takeLast(limit).map(::line)
        // dropped counts lines removed from the front to fit MAX_CHARS.
        val (body, dropped) = fitToBudget(candidates)
        // With 2000 candidates of which 1400 are dropped, the header reads "600 of N matching
        // lines", where N counts every match before the limit.
        val header = "${candidates.size - dropped} of ${matched.size} matching lines " +
            "(newest last; buffer has ${pool.size}; scope=${if (scopeAll) "buffer" else "visible"})" +
            if (dropped > 0) " — $dropped oldest dropped to fit the size limit, narrow the filter" else ""
        McpToolResult.text("$header\n$body")
    }

    // -- get_crashes ------------------------------------------------------------------------------

    private fun getCrashes() = McpTool(
        name = "get_crashes",
        description = "Java crashes, ANRs and native crashes found in the buffer, grouped by " +
            "signature, newest first, with the stack trace of one occurrence.",
        inputSchema = schema(emptyArray()),
    ) {
        val groups = source.crashes()
        if (groups.isEmpty()) {
            McpToolResult.text("No crashes or ANRs in the buffer.")
        } else {
            // Groups keep the order returned by the source and are separated by a blank line.
            McpToolResult.text(groups.joinToString("\n\n") { g ->
                buildString {
                    append("#### ").append(g.kind).append(" ×").append(g.count).append(": ").append(g.title).append('\n')
                    append("package: ").append(g.packageName.ifBlank { "?" })
                    append(", first ").append(time.format(Instant.ofEpochMilli(g.firstSeen)))
                    append(", last ").append(time.format(Instant.ofEpochMilli(g.lastSeen))).append('\n')
                    // A 75-line sample prints its first 60 lines, then "… 15 more lines".
                    append(g.sample.take(MAX_STACK_LINES).joinToString("\n"))
                    if (g.sample.size > MAX_STACK_LINES) append("\n… ${g.sample.size - MAX_STACK_LINES} more lines")
                }
            })
        }
    }

    // -- get_bug_report -----------------------------------------------------------------------------

    private fun getBugReport() = McpTool(
        name = "get_bug_report",
        description = "Build a ready-to-paste Markdown bug report (device, Android version, app " +
            "version, filter, log lines) like the app's \"Copy bug report\".",
        inputSchema = schema(
            arrayOf(
                Triple(
                    "mode", "string",
                    "`visible` (default): last 200 visible lines. `crashes`: stack traces of all " +
                        "crash groups. `bookmarks`: lines bookmarked in the app.",
                ),
            ),
        ),
    ) { arguments ->
        val mode = string(arguments, "mode") ?: "visible"
        // Each mode yields the lines plus a scope label passed to bugReport; unknown modes return
        // an error before any report is built. Crash samples are flattened whole, without the
        // 60-line cap used by get_crashes.
        val (lines, scope) = when (mode) {
            "visible" -> source.entries(false).takeLast(REPORT_LINES).map(::line) to "last visible"
            "crashes" -> source.crashes().flatMap { it.sample } to "crashes"
            "bookmarks" -> source.bookmarkLines() to "bookmarked"
            else -> return@McpTool McpToolResult.text(
                "Unknown mode '$mode'. Use visible, crashes or bookmarks.", isError = true,
            )
        }
        // An empty selection is reported as an error rather than an empty report.
        if (lines.isEmpty()) {
            return@McpTool McpToolResult.text("Nothing to report for mode '$mode': no lines.", isError = true)
        }
        McpToolResult.text(source.bugReport(lines, scope))
    }

    // -- take_screenshot ----------------------------------------------------------------------------

    private fun takeScreenshot() = McpTool(
        name = "take_screenshot",
        description = "Screenshot of the device selected in the active tab (PNG). Does not touch " +
            "the user's clipboard or files.",
        inputSchema = schema(emptyArray()),
    ) {
        // A null screenshot becomes an error result, so the image path always has bytes.
        val png = source.screenshot()
            ?: return@McpTool McpToolResult.text(
                "Screenshot failed: no device selected or adb screencap returned nothing.", isError = true,
            )
        // The caption reads the selected device id again after the capture.
        McpToolResult.image(png, "Screenshot of ${source.selectedDeviceId()}")
    }

    // -- helpers --------------------------------------------------------------------------------------

    /** One entry formatted as a log line. */
    private fun line(entry: LogEntry): String = formatter.format(entry)

    /** Keeps the NEWEST lines whose joined length fits the response budget. */
    private fun fitToBudget(lines: List<String>): Pair<String, Int> {
        // used counts each line's length plus one for its newline.
        var used = 0
        // from walks backward from the end, so the newest lines are kept first.
        var from = lines.size
        // With lines of 99 chars each (100 with newline), exactly 600 fit, since 600 × 100 =
        // 60,000.
        while (from > 0 && used + lines[from - 1].length + 1 <= MAX_CHARS) {
            from--
            used += lines[from].length + 1
        }
        // Even one line over budget: hand back its start rather than nothing.
        if (from == lines.size && lines.isNotEmpty()) {
            // Only the newest line is returned, cut to MAX_CHARS, and all others count as dropped.
            return lines.last().take(MAX_CHARS) to (lines.size - 1)
        }
        // from equals the number of older lines left out; an empty input gives an empty string and
        // 0.
        return lines.subList(from, lines.size).joinToString("\n") to from
    }

    /**
     * A missing key, a JSON null, or an object or array value all give null.
     */
    private fun string(obj: JsonObject, key: String): String? = (obj[key] as? JsonPrimitive)?.contentOrNull

    /**
     * A missing or non-primitive value, or content that does not parse as an Int, gives null.
     */
    private fun int(obj: JsonObject, key: String): Int? = (obj[key] as? JsonPrimitive)?.intOrNull

    /**
     * DEFAULT_LINES and MAX_LINES are public; the character, stack and report caps stay private.
     */
    companion object {
        const val DEFAULT_LINES = 200
        const val MAX_LINES = 2000
        private const val MAX_CHARS = 60_000
        private const val MAX_STACK_LINES = 60
        private const val REPORT_LINES = 200
    }
}
