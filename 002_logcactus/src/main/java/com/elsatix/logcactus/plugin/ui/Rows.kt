/*
 * Turns the visible log entries into display rows in one pass. buildRows folds runs of stack
 * frames into a Stack row and gives URL or other expandable messages an Entry row plus Detail
 * rows. JSON payloads go through addJsonRows, which folds bracket pairs found by bracketPairs. The
 * toggled and collapsed-JSON state is keyed by key(entry), so callers must build those sets with
 * the same function. copyLines maps a row list back to the entries it covers.
 */
package com.elsatix.logcactus.plugin.ui

import com.android.tools.idea.logcat.standalone.core.LogEntry
import com.elsatix.logcactus.presentation.logcat.RowDetails
import com.elsatix.logcactus.presentation.logcat.StackFolder
import com.elsatix.logcactus.presentation.logcat.UrlDetails
import com.elsatix.logcactus.presentation.logcat.bracketPairs

/** Identity key for a log entry, used in the toggled and collapsed-JSON sets. */
fun key(entry: LogEntry): Int = System.identityHashCode(entry)

/**
 * Builds the row list for display. Runs of stack frames fold into one summary
 * row; expandable entries show their detail lines when the matching auto-setting
 * is on and the entry is not toggled, or the setting is off and the entry is
 * toggled.
 */
fun buildRows(
    visible: List<LogEntry>,
    foldStacks: Boolean,
    autoJson: Boolean,
    toggled: Set<Int>,
    autoUrl: Boolean = true,
    collapsedJson: Map<Int, Set<Int>> = emptyMap(),
): List<Row> {
    // Capacity starts a little above the entry count because expanded entries add Detail rows.
    val out = ArrayList<Row>(visible.size + 16)
    var i = 0
    val n = visible.size
    while (i < n) {
        val e = visible[i]
        // j stops at the first non-frame, so for frames at i..i+4 the run length j - i is 5.
        if (foldStacks && StackFolder.isFrame(e.message)) {
            var j = i + 1
            while (j < n && StackFolder.isFrame(visible[j].message)) j++
            if (j - i >= MIN_STACK_RUN) {
                // Only the first frame's key decides whether the whole run is expanded.
                val expanded = key(e) in toggled
                out.add(Row.Stack(e, visible.subList(i, j), expanded))
                if (expanded) {
                    for (k in i until j) out.add(Row.Entry(visible[k]))
                }
                // The whole run is consumed here, so the shared i++ at the bottom is skipped.
                i = j
                continue
            }
        }
        // expansion is only computed when mayBeExpandable accepts the message, and it may still be
        // null.
        val expansion = if (RowDetails.mayBeExpandable(e.message)) RowDetails.expansion(e.message) else null
        // URL details win only when the expansion flags url and UrlDetails returns a result.
        // Otherwise the generic branch below handles the entry.
        val url = if (expansion?.url == true) UrlDetails.expansion(e.message) else null
        if (url != null) {
            // A toggle inverts the autoUrl default for this entry.
            val expanded = autoUrl != (key(e) in toggled)
            if (expanded) {
                out.add(Row.Entry(e, expandableJson = true, jsonExpanded = true, headText = url.head))
                for (line in url.lines) {
                    out.add(Row.Detail(e, line))
                }
            } else {
                out.add(Row.Entry(e, expandableJson = true, jsonExpanded = false))
            }
        } else if (expansion != null) {
            // Same inversion as URLs. With autoJson on, an untoggled entry is expanded. With
            // autoJson off, only a toggled entry is.
            val expanded = autoJson != (key(e) in toggled)
            if (expanded) {
                // The head is the message text before the payload start, with trailing whitespace
                // dropped.
                out.add(Row.Entry(e, expandableJson = true, jsonExpanded = true, headText = e.message.substring(0, expansion.start).trimEnd()))
                if (expansion.json) {
                    val lines = expansion.lines
                    // The per-entry set holds the line indices whose opening bracket is folded.
                    addJsonRows(out, e, lines, collapsedJson[key(e)].orEmpty())
                } else {
                    for (line in expansion.lines) {
                        out.add(Row.Detail(e, line))
                    }
                }
            } else {
                out.add(Row.Entry(e, expandableJson = true, jsonExpanded = false))
            }
        } else {
            out.add(Row.Entry(e))
        }
        i++
    }
    return out
}

/** Emit payload rows for a JSON expansion, folding any bracket that opens on a
 *  line in [folded] to one line. */
fun addJsonRows(out: MutableList<Row>, e: LogEntry, lines: List<String>, folded: Set<Int>) {
    // closes[n] is the index of the line closing a bracket opened on line n, or null if line n
    // opens none.
    val closes = bracketPairs(lines)
    var n = 0
    while (n < lines.size) {
        val close = closes[n]
        if (close != null && n in folded) {
            val summary = lines[n].trimEnd() + " … " + lines[close].trim()
            // first marks only the first line, and last is true when the folded span reaches
            // the last line.
            val fold = Row.Detail(e, summary, json = true, first = n == 0, last = close == lines.lastIndex,
                lineIndex = n, closeIndex = close, collapsed = true)
            out.add(fold)
            n = close + 1
        } else {
            out.add(Row.Detail(e, lines[n], json = true, first = n == 0,
                last = n == lines.lastIndex, lineIndex = n, closeIndex = close ?: -1))
            n++
        }
    }
}

/** Log entries to copy for these rows: each entry row's entry and the hidden
 *  frames of every collapsed stack; detail rows add nothing. */
fun copyLines(rows: List<Row>): List<LogEntry> {
    val out = ArrayList<LogEntry>()
    for (r in rows) {
        when (r) {
            is Row.Entry -> out.add(r.entry)
            is Row.Stack -> if (!r.expanded) out.addAll(r.hidden)
            is Row.Detail -> {}
        }
    }
    return out
}

/**
 * Minimum number of consecutive frame lines before folding applies.
 */
private const val MIN_STACK_RUN = 4
