package com.elsatix.logcactus.presentation.logcat

import com.android.tools.idea.logcat.standalone.core.LogEntry
import java.util.IdentityHashMap

/**
 * Pure folding algorithm for the log canvas — no Compose, no state.
 *
 * Collapses runs of ≥[minRun] [StackFolder] frames into [CanvasItem.Kind.STACK], appends an
 * expanded [RowDetails] beneath the tag row ([CanvasItem.Kind.DETAIL]/[CanvasItem.Kind.HEAD]),
 * and nests brace-balanced JSON regions under foldable [CanvasItem.Kind.HEAD] reveals.
 *
 * All per-entry items are cached by entry identity in internal maps so that stable row identity
 * is preserved across frames — the list only emits new objects when the underlying entries
 * actually change (source append, filter change, fold toggle). A [CanvasItem.Kind.STACK] item is
 * reused while its expanded state and run length stay the same.
 *
 * [foldStacks] — when false, no stack folding is applied; frames render as [CanvasItem.Kind.ENTRY].
 * [anyToggled] — when true, entries are checked for details even if both auto flags are off.
 * [isToggled(e)] — returns true when the user has explicitly toggled this entry's details.
 * [autoDetails] — auto-expand JSON/XML payloads.  [autoUrls] — auto-expand URL rows.
 * [collapsed(e)] — returns the set of foldable JSON head line indices to collapse, or null if
 *   none collapsed.
 */
class CanvasFolder(private val minRun: Int = StackFolder.MIN_RUN) {

    private val entryItems = IdentityHashMap<LogEntry, CanvasItem>()

    // Cache STACK items by their first frame.
    private val stackItems = IdentityHashMap<LogEntry, CanvasItem>()

    // Cache RowDetails.expansion() results (null = not expandable) — pure derivation of the
    // immutable entry.
    private val expansions = IdentityHashMap<LogEntry, List<CanvasItem>?>()

    // Which entries expand as URLs (RowDetails.expansion(...).url) — cached per entry
    // alongside `expansions` so the auto-url default is decided without re-resolving the expansion.
    private val urlExpansions = IdentityHashMap<LogEntry, Boolean>()

    // Cache the collapsed variant of a JSON head line to preserve identity across frames, without
    // copy-per-frame garbage.
    private val collapsedVariants = IdentityHashMap<CanvasItem, CanvasItem>()

    fun fold(
        rows: List<LogEntry>,
        foldStacks: Boolean,
        isToggled: (LogEntry) -> Boolean,
        anyToggled: Boolean,
        autoDetails: Boolean,
        autoUrls: Boolean = autoDetails,
        collapsed: (LogEntry) -> Set<Int>? = { null },
    ): List<CanvasItem> {
        // If the caches have grown far beyond source size, clear them so a shrunk source doesn't
        // cause unbounded growth. +2000 headroom avoids thrash on fast appends.
        if (entryItems.size > rows.size + 2000 || stackItems.size > rows.size + 2000 || expansions.size > rows.size + 2000) {
            entryItems.clear()
            stackItems.clear()
            expansions.clear()
            urlExpansions.clear()
            collapsedVariants.clear()
        }
        val out = ArrayList<CanvasItem>(rows.size + 16)
        val details = autoDetails || autoUrls || anyToggled
        var i = 0
        val n = rows.size
        while (i < n) {
            val e = rows[i]
            if (foldStacks && StackFolder.isFrame(e.message)) {
                var j = i + 1
                while (j < n && StackFolder.isFrame(rows[j].message)) j++
                if (j - i >= minRun) {
                    val expanded = isToggled(e)
                    out.add(stackItem(e, rows, i, j, expanded))
                    if (expanded) for (k in i until j) out.add(entryItem(rows[k]))
                    i = j
                    continue
                }
            }
            if (details && RowDetails.mayBeExpandable(e.message)) {
                // JSON/XML and opt-in URLs are auto-expanded by default; an explicit per-row
                // toggle wins over the global auto default in both directions.
                val exp = expansionOf(e)
                val auto = if (urlExpansions[e] == true) autoUrls else autoDetails
                if (exp != null && auto != isToggled(e)) {
                    // Apply collapse by substituting the head line with a collapsed version if needed.
                    out.addAll(applyCollapse(exp, collapsed(e)))
                    i++
                    continue
                }
            }
            out.add(entryItem(e))
            i++
        }
        return out
    }

    // Replace the open brace/bracket line with a collapsed row when the line index is in the
    // collapsed set, dropping every interior DETAIL line and the close row. Cache the
    // collapsed variant to avoid per-frame garbage while preserving identity across frames.
    private fun applyCollapse(items: List<CanvasItem>, collapsed: Set<Int>?): List<CanvasItem> {
        if (collapsed.isNullOrEmpty()) return items
        val out = ArrayList<CanvasItem>(items.size)
        var i = 0
        while (i < items.size) {
            val item = items[i]
            val close = items.getOrNull(item.closeIndex + 1)
            // Only collapse foldable JSON lines (closeIndex > lineIndex); XML lines have closeIndex=-1
            if (item.kind == CanvasItem.Kind.DETAIL && item.json && item.closeIndex > item.lineIndex &&
                collapsed.contains(item.lineIndex) && close != null) {
                // Reuse cached collapsed line
                val collapsedHead = collapsedVariants.getOrPut(item) {
                    CanvasItem(
                        item.entry, CanvasItem.Kind.DETAIL, true, emptyList(), -1,
                        "${item.line.trimEnd()} … ${close.line.trim()}", true,
                        item.first, close.last, item.lineIndex, item.closeIndex, true
                    )
                }
                out.add(collapsedHead)
                i = item.closeIndex + 2 // skip interior lines + close row
            } else {
                out.add(item)
                i++
            }
        }
        return out
    }

    private fun entryItem(e: LogEntry) =
        entryItems.getOrPut(e) { CanvasItem(e, CanvasItem.Kind.ENTRY) }

    // Reused while the expanded state and run length are unchanged.
    private fun stackItem(first: LogEntry, rows: List<LogEntry>, from: Int, to: Int, expanded: Boolean): CanvasItem {
        val cached = stackItems[first]
        if (cached != null && cached.expanded == expanded && cached.hidden.size == to - from)
            return cached
        val item = CanvasItem(
            first, CanvasItem.Kind.STACK, expanded, ArrayList(rows.subList(from, to))
        )
        stackItems[first] = item
        return item
    }

    // Cached RowDetails.expansion() as render items: HEAD reveal row (payloadStart) + one
    // DETAIL per line (lineIndex for wrap toggles, first/last to keep the guide spine).
    private fun expansionOf(e: LogEntry): List<CanvasItem>? {
        if (e in expansions) return expansions[e]
        val exp = RowDetails.expansion(e.message)
        if (exp?.url == true) urlExpansions[e] = true
        return (if (exp == null) null else buildList<CanvasItem> {
            add(CanvasItem(e, CanvasItem.Kind.HEAD, expanded = true, payloadStart = exp.start, line = exp.head.orEmpty()))
            val closes = if (exp.json) bracketPairs(exp.lines) else emptyMap()
            exp.lines.forEachIndexed { n, l ->
                add(CanvasItem(
                    e, CanvasItem.Kind.DETAIL, expanded = true, line = l, json = exp.json,
                    first = n == 0, last = n == exp.lines.lastIndex, lineIndex = n,
                    closeIndex = closes[n] ?: -1, // -1 for XML (no brace matching), line index for JSON
                ))
            }
        }).also { expansions[e] = it }
    }
}
