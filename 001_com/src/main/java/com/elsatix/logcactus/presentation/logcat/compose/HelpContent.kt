/*
 * Keeps the help screen's text as a fixed, ordered list of titled sections. Each section holds
 * pairs of a trigger (a shortcut, gesture, filter token or setup step) and what that trigger does.
 * The list is built once, when the object is first used, and is a read-only val, so callers can
 * read it in any order and any number of times. Callers that want structure read sections
 * directly, while asText walks the same list and flattens it into one plain-text block, so both
 * views show the same wording in the same order.
 */
package com.elsatix.logcactus.presentation.logcat.compose

/**
 * Everything the in-app help shows, as data. [asText] renders the same
 * sections as plain text.
 */
object HelpContent {

    /**
     * One help row, where keys is the left-hand label and description is the explanation shown
     * next to it. Because this is a plain class rather than a data class, two entries with
     * identical text are not equal and toString prints no field values, so compare the fields
     * themselves when needed.
     */
    class Entry(
        val keys: String,
        val description: String,
    )

    /**
     * A titled group of rows, where the order of entries is the order in which they are shown and
     * rendered by asText.
     */
    class Section(
        val title: String,
        val entries: List<Entry>,
    )

    /**
     * Positional shorthand for the long list literal below that only forwards to the Entry
     * constructor; it is private, so code outside this object builds Entry directly.
     */
    private fun entry(keys: String, description: String) = Entry(keys, description)

    /**
     * Section and entry order here is display order. A keys string is free text and may name
     * several tokens at once, such as the whole tag:/message:/line: group in a single row. Keys
     * are not unique: «Save session…» appears under both Log buffer and Sessions, and two setup
     * steps start with «3.», so nothing should index entries by their keys text. Numbered step
     * labels are literal text and are not derived from list position.
     */
    val sections: List<Section> = listOf(
        Section(
            title = "Keyboard shortcuts",
            entries = listOf(
                entry("Cmd/Ctrl + F", "Search in the log (folded stack traces are searched too)"),
                entry("Enter / Shift+Enter", "Next / previous search match"),
                entry("Esc", "Close search or the suggestions list"),
                entry("Enter (filter field)", "Add the current filter to the history; the filter itself is applied as you type"),
                entry("Ctrl + Space", "Show filter suggestions in the filter field"),
                entry("↑ / ↓ / Enter", "Choose and apply a filter suggestion"),
                entry("F2 / Shift + F2", "Jump to the next / previous bookmark"),
                entry("Cmd/Ctrl + Shift + C", "Copy a bug report (device, app version, filter, log)"),
                entry("Cmd/Ctrl + C", "Copy the selected text (drag with the mouse to select)"),
            ),
        ),
        Section(
            title = "Mouse",
            entries = listOf(
                entry("Click level badge", "Add / remove a bookmark on the line"),
                entry("Right-click a line", "Copy, copy message, bug report around the line, bookmark, expand JSON / Intent / URL, search in Google, clear"),
                entry("Click ▸ N stack frames", "Expand / collapse the stack trace"),
                entry("Click a link", "Open the URL from the message in the browser"),
                entry("JSON / Intent in a message", "Pretty-printed under the line automatically (also after a prefix like Body: and when logcat cut it off); switch off in Configure view or collapse one line from its right-click menu"),
                entry("Long URL in a message", "http(s) links of 120+ characters with a query are split under the line: the address stays, every parameter goes on its own line as key = value (percent-escapes decoded); own switch «Auto-expand long URLs» in Configure view; same chevron and right-click menu as JSON"),
                entry("Click the mine: chip", "Pin the app (stop following the app on screen) / follow again"),
            ),
        ),
        Section(
            title = "Filter syntax",
            entries = listOf(
                entry("tag: message: line: process: name:", "Substring match. Negate with -key: ; regex with key~: ; exact with key=:"),
                entry("package: app:", "Package of the app. app: opens a picker with installed apps"),
                entry("package:mine", "The app that is on the device screen right now; follows the app you switch to"),
                entry("level:WARN", "Minimum level (VERBOSE, DEBUG, INFO, WARN, ERROR)"),
                entry("is:crash  is:stacktrace", "Crashes, stack traces, firebase messages, or a single level (is:error)"),
                entry("age:30s  age:5m  age:2h  age:1d", "Only logs newer than the given age"),
                entry("! - & | ( )", "NOT, AND, OR and grouping: (tag:Net | tag:Db) & level:ERROR"),
            ),
        ),
        Section(
            title = "Side toolbar",
            entries = listOf(
                entry("Clear / Pause / Restart", "Clear the log, pause updates, restart the logcat stream"),
                entry("Scroll to end", "Follow new logs automatically"),
                entry("↑ ↓ arrows", "Previous / next stack frame"),
                entry("Bookmark", "Next / previous bookmark, clear bookmarks"),
                entry("Clipboard", "Copy bug report"),
                entry("Warning triangle", "Crashes and ANR found in the log: grouped, click to jump, Copy for a report"),
                entry("Wrap", "Soft-wrap long lines"),
                entry("Phone", "Connect via Wi-Fi, screenshot, restart / force stop / clear cache / clear data, deep link, app info, sessions"),
                entry("Sliders", "Configure view: process, level, columns, font size, fold stack traces, auto-expand JSON, buffer size"),
            ),
        ),
        Section(
            title = "Log buffer",
            entries = listOf(
                entry("Configure view → Buffer", "How much log history is kept in memory (512 KB … 8 MB, default 2 MB). When the limit is exceeded the oldest lines are dropped. A bigger buffer keeps more history but uses more memory and CPU"),
                entry("Save session…", "Saves the buffer (or only what the filter shows) to a file, so a long history can be kept"),
            ),
        ),
        Section(
            title = "Wi-Fi debugging",
            entries = listOf(
                entry("Phone → Connect via Wi-Fi…", "Three ways: switch a USB phone to Wi-Fi, pair by code (Android 11+), or connect by IP:port; Scan finds phones on the network"),
                entry("Phone → Disconnect this Wi-Fi device", "Shown when the selected device is connected over the network"),
            ),
        ),
        Section(
            title = "Sessions",
            entries = listOf(
                entry("Save session…", "Save to a .logcactus file (with device, app and filter): only what is visible by the current filter, or the whole buffer (last 5000 lines)"),
                entry("Open session…", "Open a saved file in a new tab, no device needed"),
                entry("Compare with session…", "Compare the current buffer with a saved baseline: new / gone errors, crashes, tags"),
            ),
        ),
        Section(
            title = "AI agents (MCP server)",
            entries = listOf(
                entry("What it is", "An optional local server that lets an AI agent (Claude Code, Cursor, Claude Desktop…) read what you see here: devices, filtered logs, crashes, a bug report, a screenshot. Read-only: it cannot restart, stop or clear anything. Off by default"),
                entry("1. Turn on", "Phone → AI agents → «MCP server: off — turn on». It stays on after a restart. Or start the app with -Dlogcactus.mcp=true (port: -Dlogcactus.mcp.port, default 7788)"),
                entry("2. Copy the address", "Phone → AI agents → «Copy MCP URL»: http://127.0.0.1:7788/mcp. It listens on this computer only; requests from other hosts or web pages are rejected"),
                entry("3. Claude Code", "Run in a terminal: claude mcp add --transport http logcactus http://127.0.0.1:7788/mcp   (check with: claude mcp list)"),
                entry("3. Cursor / other clients", "Add an HTTP (streamable) MCP server with the URL above. For clients that only run commands: npx mcp-remote http://127.0.0.1:7788/mcp"),
                entry("Tools", "list_devices, get_logs (filter, level, scope visible|buffer, limit), get_crashes, get_bug_report (visible|crashes|bookmarks), take_screenshot. The filter uses the syntax above; the agent works with the active tab and does not change your filter"),
                entry("Example", "«Open the app, go through checkout, then show me the errors from the last minute»: the agent drives the phone with its own tools (e.g. appium-mcp) and reads the log here with get_logs filter=\"package:mine level:E age:1m\""),
                entry("Turn off", "Phone → AI agents → «MCP server: on — turn off». If the port is busy, the menu shows the reason; choose another port with -Dlogcactus.mcp.port"),
            ),
        ),
    )

    /** A plain-text rendering of all sections. */
    fun asText(): String = buildString {
        // Sections are written strictly in list order, each as a title line, then its rows, then a
        // blank line.
        for (section in sections) {
            // The title is written unindented so it stands apart from the indented rows below it.
            appendLine(section.title)
            // Rows inside a section are written back to back, with no blank lines between them.
            for (entry in section.entries) {
                // Each row gets a two-space indent and an em dash between label and text, so
                // entry("Esc", "Close search or the suggestions list") becomes "  Esc — Close
                // search or the suggestions list".
                appendLine("  ${entry.keys} — ${entry.description}")
            }
            // This blank line separates sections. After the last section, trimEnd removes this
            // line together with the final newline, and a single "\n" is added back, so the text
            // ends with exactly one line break. With an empty sections list the result would be
            // just "\n".
            appendLine()
        }
    }.trimEnd() + "\n"
}
