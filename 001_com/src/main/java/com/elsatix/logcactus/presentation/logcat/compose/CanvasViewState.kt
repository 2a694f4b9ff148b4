package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.AnnotatedString
import com.android.tools.idea.logcat.standalone.core.LogEntry
import com.elsatix.logcactus.presentation.logcat.CanvasItem
import java.util.IdentityHashMap
import kotlin.math.ceil

/**
 * Canvas-renderer state and behavior: scroll/viewport, the per-item text and height caches,
 * hit-testing, selection, link access, and scroll targeting.
 */
internal class CanvasViewState {
    // Per-item formatted text and height caches, keyed by CanvasItem instance identity.
    val formatted = IdentityHashMap<CanvasItem, AnnotatedString>()
    val heights = IdentityHashMap<CanvasItem, Float>()

    var offset = 0f // scroll distance, in px
    // Row kept in place across row-list changes, and its on-screen top; see [restoreAnchor].
    var anchorItem: CanvasItem? = null
    var anchorTop = 0f
    var viewportW = 0
    var viewportH = 0
    var maxContentW = 0
    var signature = ""
    var estLineH = 18f // height of one monospace line, used to estimate unmeasured (off-viewport) rows
    var gutter = 0f
    var charW = 8f
    var dp = 1f

    val rects = ArrayList<RowRect>()
    private var anchor: SelPoint? = null
    private var focus: SelPoint? = null
    var pointerX = 0f
    var pointerY = 0f

    // Row list of the last composition.
    var lastRows: List<CanvasItem> = emptyList()

    /** The formatted [AnnotatedString] for a row, computed once and cached against the CanvasItem
     *  instance. */
    fun textOf(item: CanvasItem, ui: ComposeUiBridge, previousTag: String? = null): AnnotatedString =
        formatted.getOrPut(item) { ui.canvasItemText(item, previousTag) }

    /** Row [index]'s text the way it's drawn, wired so hide-duplicate-tags compares against the row
     *  above; the first row is formatted without a previous tag and not cached. */
    fun textAt(rows: List<CanvasItem>, index: Int, ui: ComposeUiBridge): AnnotatedString {
        val item = rows[index]
        val previousTag = if (ui.hideDuplicateTags && index > 0) rows[index - 1].entry.tag else null
        return if (ui.hideDuplicateTags && index == 0) ui.canvasItemText(item, null)
        else textOf(item, ui, previousTag)
    }

    /** Plain (stripped) text a row copies to the clipboard when selected/copied. */
    fun copyTextOf(item: CanvasItem, ui: ComposeUiBridge): String? = when (item.kind) {
        CanvasItem.Kind.ENTRY -> textOf(item, ui).text
        CanvasItem.Kind.HEAD -> ui.formatForCanvas(item.entry).text
        CanvasItem.Kind.DETAIL -> null
        CanvasItem.Kind.STACK ->
            if (item.expanded) null else item.hidden.joinToString("\n") { ui.formatForCanvas(it).text }
    }

    /** Plain text the bookmarks store—like [copyTextOf], but a stack group always yields its hidden lines. */
    fun bookmarkTextOf(item: CanvasItem, ui: ComposeUiBridge): String? = when (item.kind) {
        CanvasItem.Kind.ENTRY -> textOf(item, ui).text
        CanvasItem.Kind.HEAD -> ui.formatForCanvas(item.entry).text
        CanvasItem.Kind.DETAIL -> null
        CanvasItem.Kind.STACK -> item.hidden.joinToString("\n") { ui.formatForCanvas(it).text }
    }

    /** Estimated height for a row that hasn't been measured yet (off the viewport). With wrap on,
     *  a row is ceil(len/charsPerLine) lines, so off-screen rows keep a realistic height instead of
     *  collapsing to one line. */
    fun estimate(item: CanvasItem, ui: ComposeUiBridge): Float {
        if (!ui.wrapLines) return estLineH
        val headerW = (if (ui.showTime) ui.timeWidth + 2 else 0) +
            (if (ui.showTag) ui.tagWidth + 2 else 0) +
            (if (ui.showAppName) ui.appNameWidth + 2 else 0) +
            (if (ui.showProcess) ui.processWidth + 2 else 0)
        val len = when (item.kind) {
            CanvasItem.Kind.ENTRY -> item.entry.message.length
            // Head rows are estimated from the text before the payload.
            CanvasItem.Kind.HEAD -> item.payloadStart
            CanvasItem.Kind.DETAIL -> item.line.length
            CanvasItem.Kind.STACK -> 24 // the collapsed-group summary line
        }
        val perLine = ((viewportW - gutter) / charW).toInt().coerceAtLeast(10)
        return ceil((headerW + len).toFloat() / perLine).coerceAtLeast(1f) * estLineH
    }

    /** Plain text of the rows currently on screen, in row order. */
    fun visibleLines(rows: List<CanvasItem>, ui: ComposeUiBridge): List<String> =
        rects.sortedBy { it.index }.map { textAt(rows, it.index, ui).text }

    fun hasSelection(): Boolean = anchor != null && focus != null && !(anchor!!.item === focus!!.item && anchor!!.offset == focus!!.offset)
    fun clearSelection(redraw: Boolean = true) { anchor = null; focus = null; if (redraw) invalidate() }

    /** Drop the selection once its anchor or focus row is no longer in [rows]. */
    fun syncRows(rows: List<CanvasItem>) {
        val a = anchor ?: return
        val f = focus ?: return
        if (indexOf(rows, a.item) < 0 || indexOf(rows, f.item) < 0) clearSelection(false)
    }

    /** Requests a redraw of the canvas. */
    var invalidate: () -> Unit = {}

    private fun indexOf(rows: List<CanvasItem>, item: CanvasItem): Int {
        for (i in rows.indices.reversed()) if (rows[i] === item) return i
        return -1
    }

    /** Index of the last non-detail row that covers [entry], or -1. */
    private fun indexOfEntry(rows: List<CanvasItem>, entry: LogEntry): Int {
        for (i in rows.indices.reversed()) {
            val item = rows[i]
            if (item.kind != CanvasItem.Kind.DETAIL && item.covers(entry)) return i
        }
        return -1
    }

    /** Map a pointer position to a (row, text offset): the offset under the pointer when over a laid-out row,
     *  otherwise clamped to the start of the highest row or the end of the lowest one. Null until rows exist. */
    private fun hit(x: Float, y: Float, gutterPx: Float, hShift: Float): Pair<RowRect, Int>? {
        if (rects.isEmpty()) return null
        rects.firstOrNull { y >= it.top && y < it.top + it.height }?.let { r ->
            return r to r.layout.getOffsetForPosition(Offset(x - (gutterPx - hShift), y - r.top))
        }
        val last = rects.last()
        return if (y < last.top) last to 0
        else rects.first().let { it to it.layout.layoutInput.text.length }
    }

    /** The JSON row under (x,y) whose fold/unfold marker is under the pointer, else null. */
    fun foldBoxAt(x: Float, y: Float, gutterPx: Float, hShift: Float): CanvasItem? {
        val r = rowAt(y) ?: return null
        val item = r.item
        if (!item.json || item.lineIndex < 0 || item.closeIndex <= item.lineIndex) return null
        val indentLen = (r.layout.layoutInput.text.length - item.line.length).coerceAtLeast(0)
        val markerWidth = 18f * dp
        val markerLeft = gutterPx - hShift + r.layout.getHorizontalPosition(indentLen, true) - markerWidth
        if (x >= markerLeft && x <= markerLeft + markerWidth - 2f * dp && y - r.top <= r.layout.getLineBottom(0)) return item
        return null
    }

    fun rowAt(y: Float): RowRect? = rects.firstOrNull { y >= it.top && y < it.top + it.height }

    /** The URL annotation under (x,y), if any. */
    fun linkAt(x: Float, y: Float, gutterPx: Float, hShift: Float): String? {
        val r = rowAt(y) ?: return null
        val text = r.layout.layoutInput.text
        val offset = r.layout.getOffsetForPosition(Offset(x - (gutterPx - hShift), y - r.top))
        return text.getStringAnnotations("URL", offset, offset).firstOrNull()?.item
    }

    /** Scroll to a request's target: try [CanvasScroll.item] first (exact row), then fall back to
     *  the row covering the request's entry. */
    fun scrollToRequest(
        req: ComposeUiBridge.CanvasScroll, rows: List<CanvasItem>, est: (CanvasItem) -> Float
    ) {
        val idx = req.item?.let { indexOf(rows, it) } ?: -1
        if (idx >= 0) scrollToIndex(idx, rows, est) else scrollToEntry(req.entry, rows, est)
    }

    /** Scroll-to-item by row index: put the row's top at the viewport top (clamped). */
    private fun scrollToIndex(idx: Int, rows: List<CanvasItem>, est: (CanvasItem) -> Float) {
        var t = 0f
        for (k in idx..rows.lastIndex) t += heights[rows[k]] ?: est(rows[k])
        offset = (t - viewportH).coerceAtLeast(0f); anchorItem = null
    }

    /** Scroll-to-entry: put the target entry's row top at the viewport top. */
    fun scrollToEntry(
        entry: com.android.tools.idea.logcat.standalone.core.LogEntry,
        rows: List<CanvasItem>,
        est: (CanvasItem) -> Float
    ) {
        val idx = indexOfEntry(rows, entry).takeIf { it >= 0 } ?: return
        var t = 0f
        for (k in idx..rows.lastIndex) t += heights[rows[k]] ?: est(rows[k])
        offset = (t - viewportH).coerceAtLeast(0f)
        anchorItem = null
    }

    fun press(x: Float, y: Float, clicks: Int, gutterPx: Float, hShift: Float, ui: ComposeUiBridge) {
        val (r, off) = hit(x, y, gutterPx, hShift) ?: return
        val len = r.layout.layoutInput.text.length
        when {
            clicks >= 3 -> { anchor = SelPoint(r.item, 0); focus = SelPoint(r.item, len) }
            clicks == 2 -> {
                val w = r.layout.getWordBoundary(off.coerceIn(0, (len - 1).coerceAtLeast(0)))
                anchor = SelPoint(r.item, w.start); focus = SelPoint(r.item, w.end)
            }
            else -> { anchor = SelPoint(r.item, off); focus = anchor }
        }
        invalidate()
    }

    fun dragTo(gutterPx: Float, hShift: Float, ui: ComposeUiBridge) {
        val (r, off) = hit(pointerX, pointerY, gutterPx, hShift) ?: return
        focus = SelPoint(r.item, off)
        invalidate()
    }

    fun autoScroll(delta: Float, rows: List<CanvasItem>, est: (CanvasItem) -> Float) {
        val max = (totalHeight(rows, est) - viewportH).coerceAtLeast(0f)
        val newOffset = (offset + delta).coerceIn(0f, max)
        applyOffset(newOffset)
        invalidate()
    }

    fun selectAll(rows: List<CanvasItem>, ui: ComposeUiBridge) {
        if (rows.isEmpty()) return
        anchor = SelPoint(rows.first(), 0)
        focus = SelPoint(rows.last(), textAt(rows, rows.lastIndex, ui).length)
        invalidate()
    }

    /** Selection span as (startRowIndex, startOffset, endRowIndex, endOffset), null when none. */
    fun selectionSpan(rows: List<CanvasItem>): SelectionSpan? {
        val a = anchor ?: return null; val f = focus ?: return null
        val ai = indexOf(rows, a.item); val fi = indexOf(rows, f.item)
        if (ai < 0 || fi < 0) return null  // anchor/focus row gone (rows swapped mid-drag); guarded by syncRows anyway
        return if (ai < fi || (ai == fi && a.offset <= f.offset)) SelectionSpan(ai, a.offset, fi, f.offset)
        else SelectionSpan(fi, f.offset, ai, a.offset)
    }

    /** Plain text of the current selection, in row order, for copy/Cmd+C. */
    fun selectedText(rows: List<CanvasItem>, ui: ComposeUiBridge): String {
        val span = selectionSpan(rows) ?: return ""
        val parts = mutableListOf<String>()
        // Once a HEAD row is copied whole, that entry's detail rows are skipped so their content
        // isn't copied twice.
        val takenWhole = IdentityHashMap<LogEntry, Boolean>()
        for (i in span.startRow..span.endRow) {
            val item = rows[i]
            val text = textAt(rows, i, ui).text
            val range = span.rangeFor(i, text.length) ?: continue
            when (item.kind) {
                CanvasItem.Kind.ENTRY ->
                    if (range.isEmpty()) {
                        if (span.startRow != span.endRow) parts.add("")
                    } else parts.add(text.substring(range.first, range.last + 1))
                // Summary rows copy whole when even partially covered: their display is an abbreviation
                // of the content, so a char range wouldn't yield the content.
                CanvasItem.Kind.HEAD, CanvasItem.Kind.STACK ->
                    if (!range.isEmpty() || span.startRow != span.endRow)
                        copyTextOf(item, ui)?.let {
                            parts.add(it)
                            if (item.kind == CanvasItem.Kind.HEAD) takenWhole[item.entry] = true
                        }
                CanvasItem.Kind.DETAIL ->
                    if (!range.isEmpty() && takenWhole[item.entry] == null) parts.add(text.substring(range.first, range.last + 1).trimStart())
            }
        }
        return parts.joinToString("\n")
    }

    private var totalFor: List<CanvasItem>? = null
    private var totalHeightsSize = -1
    private var totalValue = 0f
    fun totalCached(rows: List<CanvasItem>, est: (CanvasItem) -> Float): Float {
        if (totalFor !== rows || totalHeightsSize != heights.size) {
            totalValue = totalHeight(rows, est); totalFor = rows; totalHeightsSize = heights.size
        }
        return totalValue
    }

    fun totalHeight(rows: List<CanvasItem>, est: (CanvasItem) -> Float): Float {
        var sum = 0f
        for (e in rows) sum += heights[e] ?: est(e)
        return sum
    }

    /** Single place that moves the scroll, keeping [anchorTop] (the anchored item's on-screen
     *  top) in lockstep with [offset]. */
    fun applyOffset(newOffset: Float) { anchorTop += newOffset - offset; offset = newOffset }

    fun restoreAnchor(rows: List<CanvasItem>, est: (CanvasItem) -> Float) {
        val idx = anchorItem?.let { indexOfAnchor(rows, it) } ?: -1
        if (idx >= 0) {
            var t = 0f
            for (k in idx..rows.lastIndex) t += heights[rows[k]] ?: est(rows[k])
            offset = anchorTop + t - viewportH
        }
        // Anchored or not, the offset stays within the rows' height.
        offset = offset.coerceIn(0f, (totalCached(rows, est) - viewportH).coerceAtLeast(0f))
    }

    /** Index of [anchor] itself, else of the lowest-index row with the same entry, kind and line, else -1. */
    private fun indexOfAnchor(rows: List<CanvasItem>, anchor: CanvasItem): Int {
        var fallback = -1
        for (i in rows.indices.reversed()) {
            val r = rows[i]
            if (r === anchor) return i
            if (r.entry === anchor.entry && r.kind == anchor.kind && r.line == anchor.line) fallback = i
        }
        return fallback
    }
}
