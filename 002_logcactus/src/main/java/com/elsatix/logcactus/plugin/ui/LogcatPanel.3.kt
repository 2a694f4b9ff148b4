/*
 * Builds the scrollable body of the logcat panel and the helper actions that its row and pointer
 * handling call. The list, its pointer handler and these helpers share one set of MutableState
 * holders: rows, selection, menu, JSON folds and toggled folds. A write to any of them triggers
 * recomposition. Navigation helpers measure from the first visible row, then scroll in a coroutine
 * on the given scope. Fold state is keyed by key(entry), so it follows an entry even when its row
 * index changes.
 */
package com.elsatix.logcactus.plugin.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import com.elsatix.logcactus.plugin.LogcatSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.HashMap

/** Jump to the next/previous stack-trace header relative to the top of the view. */
private fun jumpToStack(listState: LazyListState, scope: CoroutineScope, rows: MutableState<List<Row>>, stickToBottom: MutableState<Boolean>, forward: Boolean) {
    val start = listState.firstVisibleItemIndex
    // Going forward skips the row now on top: with start 5 and 10 rows it scans 6..9. Going back
    // scans 4 down to 0, and when start is 0 that range is empty.
    val range = if (forward) (start + 1) until rows.value.size else (start - 1) downTo 0
    // With no Row.Stack in that direction it returns without scrolling or changing
    // stick-to-bottom.
    val target = range.firstOrNull { rows.value[it] is Row.Stack } ?: return
    // Stick-to-bottom is switched off in the same coroutine, just before the scroll, so the jump
    // does not leave auto-scroll mode on.
    scope.launch { stickToBottom.value = false; listState.scrollToItem(target) }
}

/** Next/previous bookmark relative to the top of the current view, so marks don't
 *  have to be on-screen. */
private fun bookmarkStep(
    session: LogcatSession, listState: LazyListState, rows: MutableState<List<Row>>,
    scope: CoroutineScope, stickToBottom: MutableState<Boolean>, forward: Boolean,
) {
    // Entries are mapped in row order, so firstVisibleItemIndex indexes this list the same way it
    // indexes rows.
    val entries = rows.value.map { it.entry }
    val next = session.neighbourBookmark(entries, listState.firstVisibleItemIndex, forward) ?: return
    jumpTo(scope, rows, listState, stickToBottom, next)
}

/**
 * Collapsed JSON lines are stored per entry key as a set of line indices within that entry's
 * detail rows.
 */
private fun toggleJsonFold(
    collapsedJson: MutableState<Map<Int, Set<Int>>>, sel: MutableState<Selection?>, row: Row.Detail,
) {
    val k = key(row.entry)
    val cur = collapsedJson.value[k] ?: emptySet()
    // Toggling adds the line index if it is absent and removes it if present.
    val next = if (cur.contains(row.lineIndex)) cur - row.lineIndex else cur + row.lineIndex
    val map = collapsedJson.value
    // A set that becomes empty drops its key, so the map never keeps empty entries.
    collapsedJson.value = if (next.isEmpty()) map - k else map + (k to next)
    sel.value = null // clear any selection
}

private fun toggleFold(rows: MutableState<List<Row>>, toggled: MutableState<Set<Int>>, index: Int) {
    // Fold state is a set of entry keys; membership flips on each call.
    val k = key(rows.value[index].entry)
    toggled.value = if (k in toggled.value) toggled.value - k else toggled.value + k
}

/** Start/stop auto-scroll-to-bottom, and snap to the end the instant it turns on. */
private fun onStickToBottomChanged(
    scope: CoroutineScope, stickToBottom: MutableState<Boolean>, rows: MutableState<List<Row>>,
    listState: LazyListState, lastAutoScroll: MutableState<Long>, on: Boolean,
) {
    stickToBottom.value = on
    // Turning it off only clears the flag. Turning it on with no rows sets the flag but does not
    // scroll.
    if (on && rows.value.isNotEmpty()) scope.launch { autoScroll(listState, lastAutoScroll, rows) }
}

/** Share the bookmarked lines as a report, in sorted order. */
private fun bookmarkReport(session: LogcatSession, scope: CoroutineScope) {
    // Sorting by key puts the report in key order, whatever order the bookmarks were added in.
    bugReport(scope, session, "bookmarked", session.bookmarks.sortedBy { key(it) })
}

/** The log rows themselves (the scrollable list body). */
private fun androidx.compose.foundation.lazy.LazyListScope.logcatListContent(
    rows: MutableState<List<Row>>, session: LogcatSession, palette: Palette,
    charW: Float, lineH: Float, wrapSp: Float,
    sel: MutableState<Selection?>, layouts: HashMap<Int, TextLayoutResult>, mono: TextStyle
) {
    val all = rows.value
    itemsIndexed(all) { i, row ->
        LogcatRow(i, row, session, palette, charW, lineH, wrapSp, rows, sel, layouts, mono)
    }
}

/**
 * Lays out the list at the given width and full height, with the rows as content and one pointer
 * handler over them.
 */
@Composable
private fun BoxScope.LogcatPanelContent(
    contentWidth: Dp,
    listState: LazyListState,
    layouts: HashMap<Int, TextLayoutResult>,
    gutterPx: Float,
    geometry: State<TextGeometry?>,
    session: LogcatSession,
    palette: Palette,
    wrapSp: Float,
    scope: CoroutineScope,
    charW: Float,
    lineH: Float,
    mono: TextStyle,
    focus: FocusRequester,
    rows: MutableState<List<Row>>,
    sel: MutableState<Selection?>,
    menu: MutableState<MenuModel?>,
    collapsedJson: MutableState<Map<Int, Set<Int>>>,
    toggled: MutableState<Set<Int>>
) {
    LazyColumn(
        modifier = Modifier.fillMaxHeight().width(contentWidth).pointerInput(Unit) {
            handlePointerEvents(
                focus, listState, session, scope, layouts, gutterPx, rows, sel, menu,
                geometry, collapsedJson, toggled, palette, wrapSp
            )
        },
        state = listState
    ) {
        logcatListContent(
            rows = rows, session = session, palette = palette,
            charW = charW, lineH = lineH, wrapSp = wrapSp,
            sel = sel, layouts = layouts, mono = mono,
        )
    }
}
