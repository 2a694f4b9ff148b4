/*
 * Wraps the log view's row content in a horizontally scrollable container and builds the
 * right-click popup for a log row. horizontalScrollBody passes all of its list, selection, menu
 * and fold state straight through to scrollContent. popupMenu looks up the clicked row by the
 * index stored in MenuState. Every action clears the menu state through setMenu before it runs, so
 * the popup closes even when the action does nothing.
 */
package com.elsatix.logcactus.plugin.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.android.tools.idea.logcat.standalone.core.LogEntry
import com.elsatix.logcactus.plugin.LogcatSession
import com.intellij.ide.BrowserUtil
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.jewel.ui.component.MenuScope
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.separator
import org.jetbrains.jewel.ui.component.HorizontallyScrollableContainer

// Horizontal scroll body of the log view and the row context menu with its actions
// (copy, bug report, bookmark, fold, search and clear).

/** Horizontal-scroll wrapper around the log content. */
@Composable
private fun horizontalScrollBody(
    hScroll: ScrollState, contentWidth: Float, listState: LazyListState,
    layouts: HashMap<Any, TextLayoutResult>, gutterPx: Float,
    geometry: State<TextViewGeometry?>,
    session: LogcatSession, palette: Palette, wrapSp: Float,
    scope: CoroutineScope, charW: Float, lineH: Float, mono: TextStyle,
    focus: FocusRequester, rows: MutableState<List<Row>>,
    sel: MutableState<Selection?>, menu: MutableState<MenuState?>,
    collapsedJson: MutableState<Set<Any>>, toggled: MutableState<Set<Int>>,
) {
    HorizontallyScrollableContainer(
        scrollState = hScroll,
    ) {
        // requiredWidth fixes the box at contentWidth even when the viewport is narrower, which
        // gives hScroll room to scroll long lines.
        Box(Modifier.requiredWidth(contentWidth.dp).fillMaxHeight()) {
            scrollContent(listState, layouts, gutterPx, geometry, session, palette, wrapSp, scope,
                charW, lineH, mono, focus, rows, sel, menu, collapsedJson, toggled)
        }
    }
}

/**
 * Builds the popup position directly from the menu state's x and y values.
 */
private fun menuOffset(m: MenuState, density: Density) =
    with(density) { IntOffset(m.x, m.y) }

/** Closes the context menu when the popup is dismissed. */
private fun dismissMenu(menu: MutableState<MenuState?>, mode: InputMode): Boolean {
    // This always returns true, whatever the input mode.
    setMenu(menu, null)
    return true
}

private fun MenuScope.popupMenu(
    m: MenuState, rows: MutableState<List<Row>>, menu: MutableState<MenuState?>,
    sel: MutableState<Selection?>, session: LogcatSession, palette: Palette, wrapSp: Float,
    scope: CoroutineScope, listState: LazyListState, toggled: MutableState<Set<Int>>,
) {
    // getOrNull gives a null row when the stored index is past the end of the current rows, for
    // example after the list has changed.
    val row = currentRows(rows).getOrNull(m.row)
    // When e is null, the copy, bookmark and bug report actions have no entry to use.
    val e = row?.entry

    // Copies the selection if there is one, otherwise the formatted line.
    selectableItem(onClick = {
        setMenu(menu, null)
        (selectionText(sel, rows, session, palette, wrapSp)
            ?: (e?.let { LogcatSession.format(it) }))?.let { copyToClipboard(it) }
    }) { Text("Copy") }
    selectableItem(onClick = { setMenu(menu, null); e?.let { copyToClipboard(it.message) } }) { Text("Copy message") }
    // The window runs from the row 25 above to the row 25 below, clamped to the list. For example,
    // a click on row 10 of 100 rows takes subList(0, 36), which is 36 rows. If copyLines returns
    // nothing, the report falls back to the clicked entry alone.
    selectableItem(onClick = {
        setMenu(menu, null)
        val from = (m.row - 25).coerceAtLeast(0)
        val around = copyLines(currentRows(rows).subList(from, (m.row + 26).coerceAtMost(currentRows(rows).size)))
        bugReport(scope, session, "around selected line", around.ifEmpty { listOfNotNull(e) })
    }) { Text("Add to bug report ±25 lines") }
    selectableItem(onClick = { setMenu(menu, null); bugReportOfSelection(sel, rows, session, palette, wrapSp, scope, listState) }) {
        Text("Add selection to bug report")
    }
    // Detail rows get no bookmark item. The label depends on whether the entry is currently in
    // session.bookmarks.
    if (e != null && row !is Row.Detail) {
        selectableItem(onClick = { setMenu(menu, null); session.toggleBookmark(e) }) {
            Text(if (e in session.bookmarks) "Remove bookmark" else "Add bookmark")
        }
    }
    // Folding is offered only for stack rows and for entries that have expandable JSON.
    if (row is Row.Stack || (row is Row.Entry && row.expandableJson)) {
        selectableItem(onClick = { setMenu(menu, null); toggleFold(rows, toggled, m.row) }) {
            // The label reads Stack.expanded for stack rows and jsonExpanded for entry rows. A
            // null value counts as collapsed.
            val open = (row as? Row.Stack)?.expanded ?: (row as? Row.Entry)?.jsonExpanded == true
            Text(if (open) "Collapse" else "Expand")
        }
    }

    separator()

    // The query is the selected text if there is any, otherwise the entry's message, otherwise an
    // empty string. It is URL-encoded as UTF-8 before it is appended to the search URL.
    selectableItem(onClick = {
        setMenu(menu, null)
        val q = selectionText(sel, rows, session, palette, wrapSp) ?: e?.message ?: ""
        BrowserUtil.browse("https://www.google.com/search?q=" + URLEncoder.encode(q, "UTF-8"))
    }) { Text("Search message") }
    // This clears the session's log. It does not clear the selection or the fold state held here.
    selectableItem(onClick = { setMenu(menu, null); session.clear() }) { Text("Clear log") }
}
