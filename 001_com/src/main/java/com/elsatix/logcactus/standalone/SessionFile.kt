/*
 * Writes and reads saved log sessions: write drops null or blank meta values and passes the rest
 * with the entries to AtomicFiles through a SessionWriteAction, and read checks the header, then
 * parses `#key=value` meta lines and tab-separated entry lines back into a Session. escape and
 * unescape turn backslash, tab, newline and carriage return into two-character sequences and back,
 * so each entry stays on one line and its fields split cleanly at tabs.
 */
package com.elsatix.logcactus.standalone

import com.android.tools.idea.logcat.standalone.core.LogEntry
import java.io.File

/**
 * A saved log session (`*.logcactus`): a version header, `#key=value` meta lines, then one
 * tab-separated escaped line per entry (see [SessionWriteAction]).
 */
object SessionFile {
    private const val HEADER = "#logcactus-session 1"

    /** Most entries [read] loads; older lines beyond it are skipped and counted in `truncatedEntries`. */
    private const val MAX_ENTRIES = 200_000

    class Session(val meta: Map<String, String>, val entries: List<LogEntry>)

    fun write(file: File, meta: Map<String, String?>, entries: List<LogEntry>) {
        val nonBlank = LinkedHashMap<String, String>()
        meta.forEach { (k, v) -> if (!v.isNullOrBlank()) nonBlank[k] = v }
        AtomicFiles.write(file.toPath(), SessionWriteAction(nonBlank, entries))
    }

    /** The session in [file], or null when it is not a session file. */
    fun read(file: File): Session? = file.bufferedReader(Charsets.UTF_8).use { reader ->
        if (reader.readLine() != HEADER) return null
        val meta = LinkedHashMap<String, String>()
        val entries = ArrayDeque<LogEntry>()
        var skipped = 0
        reader.lineSequence().forEach { line ->
            if (line.startsWith("#")) {
                val eq = line.indexOf('=')
                // The key must be at least one character long, so `#=x` or a line without `=` is
                // ignored, and a repeated key keeps its last value.
                if (eq > 1) meta[line.substring(1, eq)] = unescape(line.substring(eq + 1))
                return@forEach
            }
            val f = line.split('\t').map(::unescape)
            // Lines whose first field is not a number, or that have fewer than seven fields, are
            // skipped without a count.
            val timestamp = f.getOrNull(0)?.toLongOrNull() ?: return@forEach
            if (f.size < 7) return@forEach
            entries.addLast(LogEntry(timestamp, f[1], f[2], f[3].toIntOrNull() ?: 0, f[4], f[5], f[6]))
            // The deque keeps the newest MAX_ENTRIES entries: the 200,001st evicts the oldest and
            // adds one to skipped.
            if (entries.size > MAX_ENTRIES) { entries.removeFirst(); skipped++ }
        }
        if (skipped > 0) meta["truncatedEntries"] = skipped.toString()
        Session(meta, entries.toList())
    }

    fun escape(s: String): String {
        if (s.none { it == '\\' || it == '\t' || it == '\n' || it == '\r' }) return s
        val out = StringBuilder(s.length + 8)
        for (c in s) when (c) {
            '\\' -> out.append("\\\\")
            '\t' -> out.append("\\t")
            '\n' -> out.append("\\n")
            '\r' -> out.append("\\r")
            else -> out.append(c)
        }
        return out.toString()
    }

    fun unescape(s: String): String {
        if (s.indexOf('\\') < 0) return s
        val out = StringBuilder(s.length)
        var i = 0
        while (i < s.length) {
            val c = s[i++]
            // A lone backslash at the end is kept as is, and a backslash before any other
            // character, including a second backslash, yields just that character.
            if (c != '\\' || i == s.length) { out.append(c); continue }
            when (val n = s[i++]) {
                't' -> out.append('\t')
                'n' -> out.append('\n')
                'r' -> out.append('\r')
                else -> out.append(n)
            }
        }
        return out.toString()
    }
}
