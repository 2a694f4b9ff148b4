/*
 * Top-level helpers for a logcat panel: thin accessors over Compose state holders, plus actions
 * built on the row list and the drag selection. The actions turn a selection into copy text or log
 * entries, build bug reports and copy them to the clipboard, and jump to an entry. Every helper
 * reads rows through getRows at call time, so it sees the current list rather than a captured one.
 * Bug reports and jumps run in coroutines launched in the caller's scope.
 */
package com.elsatix.logcactus.plugin.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Density
import com.android.tools.idea.logcat.standalone.core.LogEntry
import com.elsatix.logcactus.plugin.LogcatSession
import com.intellij.openapi.ide.CopyPasteManager
import java.awt.datatransfer.StringSelection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Word-ish character: keeps `com.app.Foo`, flags/paths and `io.Foo` whole. */
fun isWordChar(c: Char): Boolean =
    c.isLetterOrDigit() || c == '_' || c == '.' || c == '-' || c == '/' || c == ':'

// Accessors for the panel's state holders.
fun getToggled(toggled: MutableState<Set<Int>>): Set<Int> = toggled.value
private fun setToggled(toggled: MutableState<Set<Int>>, set: Set<Int>) { toggled.value = set }

fun getCollapsedJson(collapsedJson: MutableState<Map<Int, Set<Int>>>): Map<Int, Set<Int>> = collapsedJson.value
private fun setCollapsedJson(collapsedJson: MutableState<Map<Int, Set<Int>>>, map: Map<Int, Set<Int>>) { collapsedJson.value = map }

fun getRows(rows: MutableState<List<Row>>): List<Row> = rows.value
private fun setRows(rows: MutableState<List<Row>>, list: List<Row>) { rows.value = list }

fun getGeometry(geometry: State<Triple<Density, Float, Float>>): Triple<Density, Float, Float> = geometry.value

fun getSelection(sel: MutableState<Selection?>): Selection? = sel.value
fun setSelection(sel: MutableState<Selection?>, v: Selection?) { sel.value = v }
private fun getMenu(menu: MutableState<MenuState>): MenuState = menu.value
fun setMenu(menu: MutableState<MenuState>, v: MenuState) { menu.value = v }

// ───────────────────── selection → text / affordances ─────────────────────

/** Whether row [i] repeats the previous row's tag, so its tag should be hidden. */
private fun hideTagAt(session: LogcatSession, rows: MutableState<List<Row>>, i: Int): Boolean =
    session.hideRepeatedTags && i > 0 &&
        (getRows(rows)[i] as? Row.Entry)?.entry?.tag.let { it != null && it == (getRows(rows)[i - 1] as? Row.Entry)?.entry?.tag }

/** Styled display text for row [i]. */
fun displayAt(
    session: LogcatSession,
    palette: Palette,
    wrapSp: Float,
    rows: MutableState<List<Row>>,
    i: Int,
): AnnotatedString = rowDisplay(getRows(rows)[i], session, hideTagAt(session, rows, i), palette, wrapSp)

private fun getStickToBottom(stickToBottom: MutableState<Boolean>): Boolean = stickToBottom.value
fun setStickToBottom(stickToBottom: MutableState<Boolean>, v: Boolean) { stickToBottom.value = v }

fun getLastAutoScroll(lastAutoScroll: MutableState<Long>): Long = lastAutoScroll.value
fun setLastAutoScroll(lastAutoScroll: MutableState<Long>, v: Long) { lastAutoScroll.value = v }

private fun toClipboard(text: String) {
    CopyPasteManager.getInstance().setContents(StringSelection(text))
}

/** The selection as copy text, or null when it is empty or out of range. */
private fun selectionText(
    sel: MutableState<Selection?>,
    rows: MutableState<List<Row>>,
    session: LogcatSession,
    palette: Palette,
    wrapSp: Float,
): String? {
    // Null when there is no selection, it is empty, or its start row lies past the current rows.
    // For example, with 5 rows and startRow 7 this returns null.
    val s = getSelection(sel)?.takeIf { !it.isEmpty && it.startRow < getRows(rows).size } ?: return null
    return selectedText(getRows(rows), { i -> selectionTextRow(session, palette, wrapSp, rows, i) }, s)
}

private fun selectedEntries(sel: MutableState<Selection?>, rows: MutableState<List<Row>>): List<LogEntry> {
    val s = getSelection(sel) ?: return emptyList()
    if (s.isEmpty) return emptyList()
    // endRow is inclusive, hence the +1. Both bounds are clamped to the size so subList cannot
    // throw: with 10 rows, startRow 8 and endRow 12 it takes rows 8 and 9. A start past the end
    // clamps both bounds to the size, which gives an empty list. distinct() drops an entry that
    // several selected rows yield.
    return getRows(rows).subList(s.startRow.coerceAtMost(getRows(rows).size), (s.endRow + 1).coerceAtMost(getRows(rows).size))
        .flatMap { copyLines(listOf(it)) }
        .distinct()
}

/**
 * Maps the indices of the laid-out list items back to rows; getOrNull skips any index the current
 * rows no longer reach.
 */
private fun visibleEntries(listState: LazyListState, rows: MutableState<List<Row>>): List<LogEntry> =
    copyLines(
        listState.layoutInfo.visibleItemsInfo
            .mapNotNull { getRows(rows).getOrNull(it.index) }
    )

/** Build a bug report for [entries] and copy it to the clipboard. */
private fun bugReport(
    scope: CoroutineScope,
    session: LogcatSession,
    source: String,
    entries: List<LogEntry>,
    texts: List<String>? = null,
) {
    // With no entries, no coroutine starts and the clipboard is left untouched.
    if (entries.isEmpty()) return
    scope.launch {
        // The clipboard is written only after the report has been built inside the launched
        // coroutine.
        val report = session.bugReport(entries, source, texts)
        toClipboard(report)
    }
}

/** Bug-report of the drag selection — or of whatever is on screen when
 *  nothing is selected. */
private fun bugReportOfSelection(
    sel: MutableState<Selection?>,
    rows: MutableState<List<Row>>,
    session: LogcatSession,
    palette: Palette,
    wrapSp: Float,
    scope: CoroutineScope,
    listState: LazyListState,
) {
    // A non-null text means the selection is non-null, non-empty and starts in range, so the !!
    // below always holds.
    val text = selectionText(sel, rows, session, palette, wrapSp)
    if (text != null) {
        val source = "selection"
        // If the selection yields no entries, the report falls back to the entry of the
        // selection's start row, if that row has one.
        val entries = selectedEntries(sel, rows).ifEmpty { listOfNotNull(getRows(rows).getOrNull(getSelection(sel)!!.startRow)?.entry) }
        bugReport(scope, session, source, entries, text.lines())
    } else {
        // With no usable selection, the report covers the rows currently laid out on screen.
        bugReport(scope, session, "visible lines", visibleEntries(listState, rows))
    }
}

/** Stop sticking to the bottom and scroll the row holding [entry] to the top. */
private fun jumpTo(
    scope: CoroutineScope,
    rows: MutableState<List<Row>>,
    listState: LazyListState,
    stickToBottom: MutableState<Boolean>,
    entry: LogEntry,
) {
    // Uses === to match the very same LogEntry instance, not an equal one, and takes the first row
    // holding it.
    val idx = getRows(rows).indexOfFirst { it.entry === entry }
    // If the entry is no longer in the rows, nothing happens and stick-to-bottom keeps its value.
    if (idx < 0) return
    scope.launch {
        // Stick-to-bottom is cleared before scrollToItem moves row idx to the top of the list.
        setStickToBottom(stickToBottom, false)
        listState.scrollToItem(idx)
    }
}
