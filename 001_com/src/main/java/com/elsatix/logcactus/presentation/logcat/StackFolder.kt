/*
 * Rewrites a list of rendered log rows for display: runs of stack-frame lines become one
 * placeholder row, and rows whose message can be split into details become a head row plus detail
 * rows. fold walks the list once, calling placeholder for long frame runs and expandedRows, which
 * builds rows with headRow and detailRow, for expandable rows. Both kinds of synthetic row are
 * memoized in per-instance maps keyed by row id, so repeated folds of the same rows hand back the
 * same row objects. plainLines goes the other way and turns folded rows back into the text they
 * stand for.
 */
package com.elsatix.logcactus.presentation.logcat

import androidx.compose.ui.text.AnnotatedString
import com.android.tools.idea.logcat.standalone.core.LogEntry

/**
 * Collapses consecutive JVM stack-frame lines into an expandable placeholder row.
 * A run is at least [minRun] lines whose text, after leading spaces and tabs, starts with
 * "at " (and ends with ")") or "... N more".
 *
 * When a run is expanded, its frames are inserted after the placeholder. Rows with
 * expandable details are replaced by a head row followed by one row per detail line.
 */
class StackFolder(private val minRun: Int = MIN_RUN) {

    /**
     * Placeholder rows keyed by their own id; a cached row is reused only while its expanded state
     * and frame count still match.
     */
    private val placeholders = HashMap<Long, RenderedLine>()
    /**
     * Head and detail views keyed by the origin row's id; a null value records that the row has no
     * expansion, so its message is not parsed again.
     */
    private val expandedCache = HashMap<Long, Expanded?>()

    fun fold(
        rows: List<RenderedLine>,
        foldStacks: Boolean,
        isExpanded: (LogEntry) -> Boolean,
        anyExpanded: Boolean,
        autoDetails: Boolean = false,
        autoUrls: Boolean = autoDetails,
    ): List<RenderedLine> {
        // With stacks not folded and no expansion wanted nothing can change, so the input list
        // itself is returned.
        if (!foldStacks && !anyExpanded && !autoDetails && !autoUrls) {
            return rows
        }
        // Stays null until the first row is replaced, then is seeded with the untouched rows
        // before index i; a pass that changes nothing returns the original list without copying.
        var out: MutableList<RenderedLine>? = null
        var i = 0
        val n = rows.size
        while (i < n) {
            val row = rows[i]
            if (foldStacks && isFrame(row.message)) {
                var j = i + 1
                while (j < n && isFrame(rows[j].message)) {
                    j++
                }
                // Runs shorter than minRun stay as they are: with minRun 4, three frames remain
                // three plain rows, each checked below for details.
                if (j - i >= minRun) {
                    val list = out ?: ArrayList<RenderedLine>(n).also {
                        it.addAll(rows.subList(0, i))
                        out = it
                    }
                    val run = rows.subList(i, j)
                    // The run's state is looked up by its first frame's entry; when expanded, the
                    // frames follow the placeholder instead of being hidden behind it.
                    val expanded = isExpanded(run[0].entry)
                    list.add(placeholder(run, expanded))
                    if (expanded) {
                        list.addAll(run)
                    }
                    i = j
                    continue
                }
            }
            // Rows that already carry a fold are never expanded again.
            val shouldExpand =
                (autoDetails || autoUrls || anyExpanded) &&
                    row.fold == null &&
                    RowDetails.mayBeExpandable(row.message)
            if (shouldExpand) {
                // A row whose detail expansion is a URL follows autoUrls; any other follows
                // autoDetails.
                val wantExpanded =
                    if (UrlDetails.mayContainUrl(row.message)) {
                        if (RowDetails.expansion(row.message)?.url == true) autoUrls else autoDetails
                    } else {
                        autoDetails
                    }
                // isExpanded works as a per-entry toggle against the automatic choice: with
                // autoDetails on and the entry marked, the two match and the row stays whole; with
                // autoDetails off, a marked entry is split.
                if (wantExpanded != isExpanded(row.entry)) {
                    val view = expandedRows(row)
                    // When the message has no expansion after all, the row is kept unchanged.
                    if (view != null) {
                        val list = out ?: ArrayList<RenderedLine>(n).also {
                            it.addAll(rows.subList(0, i))
                            out = it
                        }
                        list.add(view.head)
                        list.addAll(view.details)
                        i++
                        continue
                    }
                }
            }
            out?.add(row)
            i++
        }
        return out ?: rows
    }

    /**
     * Builds or reuses the row shown in place of a frame run; its fold carries the hidden frames
     * so plainLines can restore them.
     */
    private fun placeholder(hidden: List<RenderedLine>, expanded: Boolean): RenderedLine {
        val first = hidden[0]
        // The first frame's id times -1000000: id 7 gives -7000000, next to that row's detail ids
        // -7000001, -7000002 and so on.
        val id = first.id * -1_000_000L
        val cached = placeholders[id]
        if (cached != null) {
            val fold = cached.fold
            if (fold != null && fold.expanded == expanded && fold.hidden.size == hidden.size) {
                return cached
            }
        }
        // The whole cache is dropped once it passes MAX_CACHE entries; single rows are never
        // evicted.
        if (placeholders.size > MAX_CACHE) {
            placeholders.clear()
        }
        val summary =
            if (expanded) {
                "▾ hide ${hidden.size} stack frames"
            } else {
                "▸ ${hidden.size} stack frames"
            }
        // The summary is indented by the first frame's rendered prefix width and takes its colors
        // and entry; toList stores the frames as their own list, not a view into the caller's
        // rows.
        val line =
            RenderedLine(
                text = AnnotatedString(indentOf(first) + summary),
                message = summary,
                color = first.color,
                level = first.level,
                badgeBg = first.badgeBg,
                badgeFg = first.badgeFg,
                entry = first.entry,
                id = id,
                fold = RowFold(RowFold.Kind.STACK, first.entry, expanded, hidden.toList()),
            )
        placeholders[id] = line
        return line
    }

    /**
     * Returns the head and detail rows for an expandable row, or null when RowDetails finds
     * nothing to expand; both outcomes are cached by id.
     */
    private fun expandedRows(origin: RenderedLine): Expanded? {
        if (expandedCache.containsKey(origin.id)) {
            return expandedCache[origin.id]
        }
        if (expandedCache.size > MAX_CACHE) {
            expandedCache.clear()
        }
        val expansion = RowDetails.expansion(origin.message)
        val view =
            if (expansion != null) {
                Expanded(
                    head = headRow(origin, expansion.start, expansion.head.orEmpty().drop(expansion.start)),
                    details =
                        expansion.lines.mapIndexed { index, line ->
                            detailRow(origin, index, line)
                        },
                )
            } else {
                null
            }
        expandedCache[origin.id] = view
        return view
    }

    // Cuts the rendered text where the payload starts and adds [rest] (a URL head's shortened rest); the original row is kept in the fold.
    // When the rendered text can't be mapped back onto the message, the row is returned as-is.
    private fun headRow(origin: RenderedLine, payloadStart: Int, rest: String): RenderedLine {
        val text = origin.text
        // Example: rendered text of 50 chars, message of 30 and payload start 10 leave 20 message
        // chars to cut, so prefixLen is 30, the 20-char rendered prefix plus the first 10 message
        // chars.
        val prefixLen = text.length - (origin.message.length - payloadStart)
        if (!text.text.endsWith(origin.message) || prefixLen < 0 || prefixLen > text.length) {
            return origin
        }
        // subSequence keeps the styling of the rendered prefix.
        val prefix = text.subSequence(0, prefixLen) + AnnotatedString(rest)
        val headMessage = origin.message.substring(0, payloadStart) + rest
        // The head keeps the origin's id and stores the full original row, which plainLines
        // returns in place of the cut text.
        return RenderedLine(
            text = prefix,
            message = headMessage,
            color = origin.color,
            level = origin.level,
            badgeBg = origin.badgeBg,
            badgeFg = origin.badgeFg,
            entry = origin.entry,
            id = origin.id,
            fold = RowFold(RowFold.Kind.HEAD, origin.entry, true, listOf(origin)),
        )
    }

    private fun indentOf(row: RenderedLine): String {
        // The prefix width is how much longer the rendered text is than the message: 45 against 30
        // gives 15 spaces, clamped to 0..MAX_INDENT.
        val indent = (row.text.length - row.message.length).coerceIn(0, MAX_INDENT)
        return " ".repeat(indent)
    }

    private fun detailRow(origin: RenderedLine, index: Int, line: String): RenderedLine =
        RenderedLine(
            text = AnnotatedString(indentOf(origin) + line),
            message = line,
            color = origin.color,
            level = origin.level,
            badgeBg = origin.badgeBg,
            badgeFg = origin.badgeFg,
            entry = origin.entry,
            id = -(origin.id * 1_000_000L + index + 1),
            fold = RowFold(RowFold.Kind.DETAIL, origin.entry, true, emptyList()),
        )

    private class Expanded(
        val head: RenderedLine,
        val details: List<RenderedLine>,
    )

    companion object {
        // Default shortest run of frame lines that gets folded.
        const val MIN_RUN = 4
        private const val MAX_CACHE = 2000
        private const val MAX_INDENT = 160

        // Matches lines such as "at a.B.c(B.kt:12)" or "... 5 more" after any spaces and tabs;
        // blank lines are never frames. A trailing carriage return is allowed only on "at" lines,
        // and for the other form only the "... " start and " more" end are tested.
        fun isFrame(message: String): Boolean {
            var start = 0
            while (start < message.length && (message[start] == ' ' || message[start] == '\t')) {
                start++
            }
            if (start == message.length) {
                return false
            }
            if (message.startsWith("at ", start)) {
                return message.endsWith(")") || message.endsWith(")\r")
            }
            return message.startsWith("... ", start) && message.endsWith(" more")
        }

        /** Plain text of the rows with folds undone: collapsed stacks give their frames, head rows their original line. */
        fun plainLines(rows: List<RenderedLine>): List<String> {
            val out = ArrayList<String>(rows.size)
            for (row in rows) {
                val fold = row.fold
                // Unfolded rows give their rendered text.
                if (fold == null) {
                    out.add(row.text.text)
                    continue
                }
                if (fold.kind == RowFold.Kind.STACK) {
                    // An expanded stack placeholder adds nothing, because its frames follow it as
                    // ordinary rows.
                    if (fold.expanded) continue
                    for (line in fold.hidden) {
                        out.add(line.text.text)
                    }
                } else if (fold.kind == RowFold.Kind.HEAD) {
                    out.add(fold.hidden[0].text.text)
                }
            }
            return out
        }
    }
}
