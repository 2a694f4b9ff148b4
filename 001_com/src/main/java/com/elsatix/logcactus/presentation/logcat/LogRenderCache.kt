/*
 * Turns a list of log entries into rendered lines, reusing earlier output when the new list
 * extends or slides the previous one, so that only new rows get formatted. render compares the
 * rows with the last rendered rows by reference identity: a matching prefix appends, a
 * front-trimmed overlap shifts, and anything else rebuilds. Each line is formatted with the tag of
 * the row above it. A changed value from signatureProvider, or a call to invalidate, forces a full
 * rebuild.
 */
package com.elsatix.logcactus.presentation.logcat

import androidx.compose.ui.text.AnnotatedString

import com.android.tools.idea.logcat.standalone.core.LogEntry

class LogRenderCache(
    private val signatureProvider: () -> String,
    private val lineFormatter: (LogEntry, String?) -> AnnotatedString,
    private val lineColorProvider: (String) -> LevelColors
) {
    private var lastRenderedRows: List<LogEntry> = emptyList()
    private var lastRenderedLines: List<RenderedLine> = emptyList()
    private var lastRenderSignature = ""

    fun invalidate() {
        lastRenderedRows = emptyList()
        lastRenderedLines = emptyList()
        lastRenderSignature = ""
    }

    fun render(rows: List<LogEntry>): List<RenderedLine> {
        val signature = signatureProvider()
        if (signature != lastRenderSignature) {
            val rebuilt = renderAll(rows)
            lastRenderedRows = rows
            lastRenderedLines = rebuilt
            lastRenderSignature = signature
            return rebuilt
        }

        val previousRows = lastRenderedRows
        val previousLines = lastRenderedLines
        val prevSize = previousRows.size
        // Rows are matched with ===, so an entry that is equal in value but is a different object
        // counts as a different row.
        if (rows.size >= prevSize && isSamePrefix(previousRows, rows, prevSize)) {
            // Same rows as last time: the cached list itself is returned, not a copy.
            if (rows.size == prevSize) return previousLines
            val appended = ArrayList<RenderedLine>(rows.size).apply { addAll(previousLines) }
            var previousTag = previousRows.lastOrNull()?.tag
            for (i in prevSize until rows.size) {
                val entry = rows[i]
                appended.add(toRenderedLine(entry, previousTag))
                previousTag = entry.tag
            }
            lastRenderedRows = rows
            lastRenderedLines = appended
            return appended
        }

        val shift = findSlideOffset(previousRows, rows)
        // Example: previous rows A,B,C,D and current rows C,D,E give shift 2, so the lines for C
        // and D are kept and E is formatted after D's tag.
        if (shift > 0) {
            val kept = prevSize - shift
            val slid = ArrayList<RenderedLine>(rows.size).apply {
                addAll(previousLines.subList(shift, prevSize))
            }
            // The kept first row had a row above it before but has none now, so it is formatted
            // again with a null previous tag.
            if (slid.isNotEmpty()) slid[0] = toRenderedLine(rows[0], null)
            // kept is at least 1 here because findSlideOffset only returns k values below
            // previous.size.
            var previousTag = rows[kept - 1].tag
            for (i in kept until rows.size) {
                val entry = rows[i]
                slid.add(toRenderedLine(entry, previousTag))
                previousTag = entry.tag
            }
            lastRenderedRows = rows
            lastRenderedLines = slid
            return slid
        }

        // No identity overlap was found, so every cached line is thrown away; the signature is
        // unchanged, so it is not reassigned.
        val rebuilt = renderAll(rows)
        lastRenderedRows = rows
        lastRenderedLines = rebuilt
        return rebuilt
    }

    private fun findSlideOffset(previous: List<LogEntry>, current: List<LogEntry>): Int {
        if (current.isEmpty() || previous.isEmpty()) return 0
        val first = current[0]
        // k starts at 1 because an offset of 0 is the prefix case already handled in render; the
        // smallest matching offset wins.
        for (k in 1 until previous.size) {
            if (previous[k] !== first) continue
            val overlap = previous.size - k
            // The current list must hold the whole overlap, otherwise more lines would be kept
            // than there are rows.
            if (current.size < overlap) continue
            var identical = true
            for (i in 0 until overlap) {
                if (previous[k + i] !== current[i]) {
                    identical = false
                    break
                }
            }
            if (identical) return k
        }
        return 0
    }

    private fun renderAll(rows: List<LogEntry>): List<RenderedLine> {
        val out = ArrayList<RenderedLine>(rows.size)
        var previousTag: String? = null
        for (entry in rows) {
            out.add(toRenderedLine(entry, previousTag))
            previousTag = entry.tag
        }
        return out
    }

    private fun toRenderedLine(entry: LogEntry, previousTag: String?): RenderedLine {
        val colors = lineColorProvider(entry.level)
        return RenderedLine(
            text = lineFormatter(entry, previousTag),
            message = entry.message,
            color = colors.message,
            level = entry.level,
            badgeBg = colors.badgeBg,
            badgeFg = colors.badgeFg,
            entry = entry
        )
    }

    private fun isSamePrefix(previous: List<LogEntry>, current: List<LogEntry>, count: Int): Boolean {
        var i = 0
        while (i < count) {
            if (previous[i] !== current[i]) return false
            i++
        }
        return true
    }
}
