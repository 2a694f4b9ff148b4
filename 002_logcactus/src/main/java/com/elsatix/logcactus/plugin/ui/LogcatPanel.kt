/*
 * Paints the background of JSON detail rows in the log view. cardLeft sets the card's left edge
 * from the text prefix width, and both foldBox and drawJsonCard use it. This keeps the fold
 * control drawn by drawJsonCard on the same box foldBox returns for hit testing. drawJsonCard runs
 * once per row, so size is that row's bounds.
 */
package com.elsatix.logcactus.plugin.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusTarget
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.android.tools.idea.logcat.standalone.core.LogEntry
import com.elsatix.logcactus.plugin.LogcatSession
import com.elsatix.logcactus.plugin.ViewOptions
import com.elsatix.logcactus.plugin.tools.DeviceTools
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.ide.CopyPasteManager
import java.awt.datatransfer.StringSelection
import java.net.URLEncoder
import java.util.HashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.component.Divider
import org.jetbrains.jewel.ui.component.HorizontallyScrollableContainer
import org.jetbrains.jewel.ui.component.MenuScope
import org.jetbrains.jewel.ui.component.PopupMenu
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.VerticallyScrollableContainer
import org.jetbrains.jewel.ui.component.separator

internal val GUTTER = 16.dp

internal val PAD = 4.dp

/** Inset of the JSON card, in dp: pulled back into the gutter on the left, kept off the right edge. */
private const val JSON_CARD_PAD = 18
private const val JSON_CARD_RIGHT_MARGIN = 18


/**
 * Example at density 1 with charW 8 and prefixLen 3: 20 + 24 - 18 gives 26 px.
 */
private fun Density.cardLeft(charW: Float, prefixLen: Int): Float =
    (PAD + GUTTER).toPx() + prefixLen * charW - JSON_CARD_PAD.dp.toPx()

/** Fold-control hit/draw box for a foldable Detail row. */
internal fun Density.foldBox(charW: Float, lineH: Float, prefixLen: Int): Rect {
    val s = 9.dp.toPx()
    val cardLeft = cardLeft(charW, prefixLen)
    val x = cardLeft + 6.dp.toPx()
    // Centres the 9dp box vertically in the row, so a lineH of 20 gives y = 5.5.
    val y = (lineH - s) / 2f
    return Rect(x, y, x + s, y + s)
}

/**
 * Draws one row's slice of a JSON card: a translucent base and a level-coloured left bar,
 * clipped to a rounded shape. Only the first and last rows of a block show rounded corners,
 * so contiguous rows merge into one card. The fold control is drawn on foldable rows.
 */
internal fun DrawScope.drawJsonCard(
    row: Row.Detail,
    levelColor: Color,
    dark: Boolean,
    charW: Float,
    lineH: Float,
    prefixLen: Int
) {
    val cardLeft = cardLeft(charW, prefixLen)
    val cardRight = size.width - JSON_CARD_RIGHT_MARGIN.dp.toPx()
    // When the row is too narrow, nothing is drawn, not even the fold control.
    if (cardRight <= cardLeft) return

    // Rows that are not the first/last extend the shape past the row edge,
    // so their corners fall outside the clip and stay square.
    val r = 5.dp.toPx()
    val top = if (row.first) 0f else -r
    val bot = if (row.last) size.height else size.height + r
    val shape = Path().apply {
        addRoundRect(RoundRect(cardLeft, top, cardRight, bot, CornerRadius(r)))
    }

    // With no arguments, clipRect clips to the row bounds, which cuts off the -r and +r overhang.
    clipRect {
        clipPath(shape) {
            drawRect(
                color = if (dark) Color(0x0DFFFFFF) else Color(0x0A000000), topLeft = Offset(cardLeft, top),
                size = Size(cardRight - cardLeft, bot - top)
            )
            // The 3dp bar sits inside the same clip, so its outer corners follow the card's
            // rounding.
            drawRect(
                color = levelColor.copy(alpha = 0.85f), topLeft = Offset(cardLeft, top),
                size = Size(3.dp.toPx(), bot - top)
            )
        }
    }

    if (row.foldable) {
        val b = foldBox(charW, lineH, prefixLen)
        val sw = 1.dp.toPx()
        val ctrl = if (dark) Color(0xFF8B94A3) else Color(0xFF6C7280)
        drawRect(color = ctrl, topLeft = b.topLeft, size = b.size, style = Stroke(sw))
        // Insets both strokes from the box border, so the sign never touches the frame.
        val m = 2.5f.dp.toPx()
        drawLine(ctrl, Offset(b.left + m, b.center.y), Offset(b.right - m, b.center.y), sw)
        // The minus sign is always drawn, and this vertical stroke turns it into a plus when the
        // row is collapsed.
        if (row.collapsed) {
            drawLine(ctrl, Offset(b.center.x, b.top + m), Offset(b.center.x, b.bottom - m), sw)
        }
    }
}

/*
 * Composes the logcat bottom panel. It starts the session, rebuilds the displayed rows on a
 * background dispatcher whenever entries or fold state change, and measures one monospace glyph so
 * positions can be handled as character cells. Selection, the context anchor, fold toggles and
 * collapsed JSON nodes live in remembered state that the key handler, the tool strip callbacks and
 * logcatPanelContent all read and write. A follow flag pins the list to its last row as rows arrive, and it
 * is cleared when a scroll settles away from the end.
 */
/** Bottom panel: a tool strip next to the header, the monospace log area and a status line. */
@Composable
fun LogcatPanel(session: LogcatSession, tools: DeviceTools, options: ViewOptions) {
    // Keyed on the session, so start runs once per session instance, and a different session
    // restarts it.
    LaunchedEffect(session) { session.start() }

    val listState = rememberLazyListState()

    val scope = rememberCoroutineScope()
    val focus = remember { FocusRequester() }
    val density = LocalDensity.current
    val palette = rememberPalette()
    // Fold toggles handed to buildRows; assigning a new, unequal set is what restarts the rebuild
    // effect below.
    val toggledState = remember { mutableStateOf(emptySet<Int>()) }
    // Also a rebuild key: only a new, unequal map value triggers buildRows again.
    val collapsedJsonState = remember { mutableStateOf(emptyMap<Int, Set<Int>>()) }
    val rowsState = remember { mutableStateOf(emptyList<Row>()) }
    // rows are rebuilt off the UI thread whenever the data or the fold state changes
    LaunchedEffect(session.visible, session.foldStacks, session.autoExpandJson, session.autoExpandUrls, toggledState.value, collapsedJsonState.value) { rowsState.value = withContext(Dispatchers.Default) {
        // If any key changes while this runs, the effect is cancelled and withContext discards the
        // result, so only the newest build is stored.
        buildVisibleRows(session, toggledState, collapsedJsonState)
    } }
    // one monospace glyph gives the cell size of every character
    val textMeasurer = rememberTextMeasurer()
    val mono = JewelTheme.editorTextStyle
    // Measured again only when the editor text style changes.
    val cell = remember(mono) { textMeasurer.measure("M", mono).size }
    // A width of at least one pixel, so a zero-width measurement can never give a zero cell width.
    val charW = cell.width.toFloat().coerceAtLeast(1f)
    val lineH = cell.height.toFloat()
    // Long-lived handlers can read the current density and cell size through this without being
    // restarted when they change.
    val geometry = rememberUpdatedState(Triple(density, charW, lineH))
    val selState = remember { mutableStateOf<Selection?>(null) }
    val ctxAnchorState = remember { mutableStateOf<MenuState?>(null) }
    // text layouts cached per line
    val linkLayouts = remember { HashMap<Int, TextLayoutResult>() }
    // with soft wrap on, the width of one character in sp; 0 when it is off
    val wrapSp = if (session.softWrap) with(density) { charW.toSp().value }
        else 0f
    // Starts true, so the list opens pinned to the newest row.
    val followingState = remember { mutableStateOf(true) }
    // The last bookmark F2 jumped to, where the next step starts while it is on screen.
    val lastBookmarkJump = remember { mutableStateOf<LogEntry?>(null) }
    // Time of the last programmatic scroll; the watcher below takes a scroll settling within
    // 300 ms of it as its own.
    val lastAutoScroll = remember { mutableStateOf(0L) }
    LaunchedEffect(listState) {
        // snapshotFlow emits only when the scrolling flag actually changes, so each start and each
        // settle is seen once.
        snapshotFlow { listState.isScrollInProgress }.collect(AutoScrollCollector(listState, lastAutoScroll, followingState))
    }
    // Runs when the row count changes or pause toggles; with following on, growth from 120 to 121
    // rows scrolls to index 120, and unpausing catches up to the end.
    LaunchedEffect(rowsState.value.size, session.paused) {
        if (followingState.value && !session.paused && rowsState.value.isNotEmpty()) {
            scrollToLastItem(listState, lastAutoScroll, rowsState)
        }
    }

    Row(
        Modifier.fillMaxSize().focusRequester(focus).focusTarget().onKeyEvent { key ->
            if (key.type != KeyEventType.KeyDown) false
            else when {
                (key.isMetaPressed || key.isCtrlPressed) && key.key == Key.C -> {
                    // Cmd or Ctrl+C copies the selected text; with nothing selected nothing is
                    // copied, but the key is still consumed.
                    selectionText(selState, rowsState, session, palette, wrapSp)?.let { toClipboard(it) }
                    true
                }
                (key.isMetaPressed || key.isCtrlPressed) && key.key == Key.A -> {
                    // Selects from column 0 of row 0 to the end of the last row's display text,
                    // e.g. 50 rows whose last text has 37 characters give Selection(0, 0, 49, 37);
                    // an empty list leaves the selection as it was.
                    if (rowsState.value.isNotEmpty()) selState.value = Selection(
                        0, 0, rowsState.value.lastIndex, displayAt(session, palette, wrapSp, rowsState, rowsState.value.lastIndex).length,
                    )
                    true
                }
                key.key == Key.F2 -> { // F2 steps to the next bookmark, Shift+F2 to the previous one
                    bookmarkStep(
                        session, listState, rowsState, scope, followingState, lastBookmarkJump,
                        forward = !key.isShiftPressed,
                    )
                    true
                }

                else -> false
            }
        },
    ) {
        // The tool strip works only through these callbacks, which share the panel's scope, list
        // state, rows and follow flag.
        ToolStrip(
            session,
            followingState.value,
            // Turning follow on jumps to the last row at once and stamps lastAutoScroll, so
            // when this scroll settles at the end the watcher keeps following on.
            { on: Boolean -> onStickToBottomChanged(scope, followingState, rowsState, listState, lastAutoScroll, on) },
            { bugReportOfSelection(selState, rowsState, session, palette, wrapSp, scope, listState) },
            { bookmarkReport(session, scope) },
            { entry: LogEntry -> jumpTo(scope, rowsState, listState, followingState, entry) },
            { bookmarkStep(session, listState, rowsState, scope, followingState, lastBookmarkJump, forward = false) },
            { bookmarkStep(session, listState, rowsState, scope, followingState, lastBookmarkJump, forward = true) },
            { jumpToStack(listState, scope, rowsState, followingState, forward = false) },
            { jumpToStack(listState, scope, rowsState, followingState, forward = true) },
            tools,
            options,
        )
        // Vertical rule between the tool strip and the log column.
        Divider(orientation = Orientation.Vertical, modifier = Modifier.fillMaxHeight())

        Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.Top) {
            Header(session)

            Divider(orientation = Orientation.Horizontal, modifier = Modifier.fillMaxWidth())

            Box(Modifier.weight(1f).fillMaxWidth()) {
                val hScroll = rememberScrollState()
                // longest message or detail text, in characters
                val maxChars = remember(rowsState.value) {
                    // Entry rows count their message length, Detail rows their text length, and
                    // any other row counts zero; with no rows the result is 0.
                    rowsState.value.maxOfOrNull {
                        (it as? Row.Entry)?.entry?.message?.length ?: (it as? Row.Detail)?.text?.length ?: 0
                    } ?: 0
                }
                // left edge of the text: gutter width plus body padding
                val gutterPx = with(density) { (GUTTER + PAD).toPx() }
                // The constraints scope is the receiver of logcatPanelContent, giving it the
                // space available for the list.
                BoxWithConstraints(Modifier.fillMaxSize()) {
                    logcatPanelContent(session, density, listState, charW, maxChars, hScroll, linkLayouts, gutterPx, geometry, palette, wrapSp, scope, lineH, mono, focus, rowsState, selState, ctxAnchorState, collapsedJsonState, toggledState)
                }
            }

            // The status line appears only while the session reports a non-null status, and it is
            // drawn in the error color.
            session.status?.let {
                Text(it, Modifier.padding(4.dp), color = JewelTheme.globalColors.text.error)
            }
        }
    }
}

/*
 * Builds the scrollable body of the logcat panel and the helper actions that its row and pointer
 * handling call. The list, its pointer handler and these helpers share one set of MutableState
 * holders: rows, selection, menu, JSON folds and toggled folds. A write to any of them triggers
 * recomposition. Navigation helpers measure from the first visible row, then scroll in a coroutine
 * on the given scope. Fold state is keyed by key(entry), so it follows an entry even when its row
 * index changes.
 */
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

/** Next/previous bookmark relative to the last one jumped to while it is on screen (the end of the
 *  list cannot scroll it to the top), else to the top of the current view, so marks don't
 *  have to be on-screen. */
private fun bookmarkStep(
    session: LogcatSession, listState: LazyListState, rows: MutableState<List<Row>>,
    scope: CoroutineScope, stickToBottom: MutableState<Boolean>, last: MutableState<LogEntry?>, forward: Boolean,
) {
    // Entries are mapped in row order, so firstVisibleItemIndex indexes this list the same way it
    // indexes rows.
    val entries = rows.value.map { it.entry }
    val first = entries.indexOfFirst { it === last.value }
    val from = when {
        listState.layoutInfo.visibleItemsInfo.none { it.index == first } -> listState.firstVisibleItemIndex
        // A target's detail rows carry its entry too, so going forward starts from the last of them.
        forward -> entries.indexOfLast { it === last.value }
        else -> first
    }
    val next = session.neighbourBookmark(entries, from, forward) ?: return
    last.value = next
    jumpTo(scope, rows, listState, stickToBottom, next)
}

/**
 * Collapsed JSON lines are stored per entry key as a set of line indices within that entry's
 * detail rows.
 */
internal fun toggleJsonFold(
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

internal fun toggleFold(rows: MutableState<List<Row>>, toggled: MutableState<Set<Int>>, index: Int) {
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
    if (on && rows.value.isNotEmpty()) scope.launch { scrollToLastItem(listState, lastAutoScroll, rows) }
}

/** Share the bookmarked lines as a report, in sorted order. */
private fun bookmarkReport(session: LogcatSession, scope: CoroutineScope) {
    // Sorting by timestamp puts the report in log order, whatever order the bookmarks were added in.
    bugReport(scope, session, "bookmarked", session.bookmarks.sortedWith(TimestampComparator()))
}

/** The log rows themselves (the scrollable list body). */
private fun androidx.compose.foundation.lazy.LazyListScope.logcatListContent(
    rows: MutableState<List<Row>>, session: LogcatSession, palette: Palette,
    charW: Float, lineH: Float, wrapSp: Float,
    sel: MutableState<Selection?>, layouts: HashMap<Int, TextLayoutResult>, mono: TextStyle
) {
    val all = rows.value
    itemsIndexed(all) { i, row ->
        LogcatPanelItem(all, session, palette, charW, lineH, wrapSp, rows, sel, layouts, mono)(this, i)
    }
}

/**
 * Lays out the list at the given width and full height, with the rows as content and one pointer
 * handler over them.
 */
@Composable
private fun BoxScope.LogcatPanelList(
    contentWidth: Dp,
    listState: LazyListState,
    layouts: HashMap<Int, TextLayoutResult>,
    gutterPx: Float,
    geometry: State<Triple<Density, Float, Float>>,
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
    menu: MutableState<MenuState?>,
    collapsedJson: MutableState<Map<Int, Set<Int>>>,
    toggled: MutableState<Set<Int>>
) {
    LazyColumn(
        modifier = Modifier.fillMaxHeight().width(contentWidth).pointerInput(
            Unit,
            LogcatPanelPointerHandler(
                focus, listState, session, scope, layouts, gutterPx, rows, sel, menu,
                geometry, collapsedJson, toggled, palette, wrapSp
            ),
        ),
        state = listState
    ) {
        logcatListContent(
            rows = rows, session = session, palette = palette,
            charW = charW, lineH = lineH, wrapSp = wrapSp,
            sel = sel, layouts = layouts, mono = mono,
        )
    }
}

/*
 * Wraps the log view's row content in a horizontally scrollable container and builds the
 * right-click popup for a log row. horizontalScrollBody passes all of its list, selection, menu
 * and fold state straight through to LogcatPanelList. popupMenu looks up the clicked row by the
 * index stored in MenuState. Every action clears the menu state through setMenu before it runs, so
 * the popup closes even when the action does nothing.
 */
// Horizontal scroll body of the log view and the row context menu with its actions
// (copy, bug report, bookmark, fold, search and clear).

/** Horizontal-scroll wrapper around the log content. */
@Composable
private fun horizontalScrollBody(
    hScroll: ScrollState, contentWidth: Dp, listState: LazyListState,
    layouts: HashMap<Int, TextLayoutResult>, gutterPx: Float,
    geometry: State<Triple<Density, Float, Float>>,
    session: LogcatSession, palette: Palette, wrapSp: Float,
    scope: CoroutineScope, charW: Float, lineH: Float, mono: TextStyle,
    focus: FocusRequester, rows: MutableState<List<Row>>,
    sel: MutableState<Selection?>, menu: MutableState<MenuState?>,
    collapsedJson: MutableState<Map<Int, Set<Int>>>, toggled: MutableState<Set<Int>>,
) {
    HorizontallyScrollableContainer(
        scrollState = hScroll,
    ) {
        // requiredWidth fixes the box at contentWidth even when the viewport is narrower, which
        // gives hScroll room to scroll long lines.
        Box(Modifier.requiredWidth(contentWidth).fillMaxHeight()) {
            LogcatPanelList(contentWidth, listState, layouts, gutterPx, geometry, session, palette, wrapSp, scope,
                charW, lineH, mono, focus, rows, sel, menu, collapsedJson, toggled)
        }
    }
}

/** The open context menu: the clicked row and the click point in px. */
class MenuState(val row: Int, val x: Int, val y: Int)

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
    val row = getRows(rows).getOrNull(m.row)
    // When e is null, the copy, bookmark and bug report actions have no entry to use.
    val e = row?.entry

    // Copies the selection if there is one, otherwise the formatted line.
    selectableItem(onClick = {
        setMenu(menu, null)
        (selectionText(sel, rows, session, palette, wrapSp)
            ?: (e?.let { LogcatSession.format(it) }))?.let { toClipboard(it) }
    }) { Text("Copy") }
    selectableItem(onClick = { setMenu(menu, null); e?.let { toClipboard(it.message) } }) { Text("Copy message") }
    // The window runs from the log entry 25 above to the entry 25 below, clamped to the list. For
    // example, a click on entry 10 of 100 takes subList(0, 36), which is 36 entries. If the clicked
    // entry is not in the list, the report falls back to the clicked entry alone.
    selectableItem(onClick = {
        setMenu(menu, null)
        val entries = copyLines(getRows(rows))
        val at = entries.indexOfFirst { it === e }
        val around = if (at < 0) emptyList() else entries.subList((at - 25).coerceAtLeast(0), (at + 26).coerceAtMost(entries.size))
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

/*
 * Renders the log view's body: a vertically scrollable list of rows, plus a popup menu at a
 * computed offset while the menu state is non-null. All row, selection, menu and fold state
 * arrives as shared MutableState holders and is passed down, so a change made by the rows or the
 * menu items recomposes this panel. The content width is computed once here and handed to every
 * row with one shared horizontal ScrollState.
 */
/**
 * Body of the log view: the vertically scrollable rows and, while one is
 * open, the context menu at the click point.
 */
@Composable
private fun BoxWithConstraintsScope.logcatPanelContent(
    session: LogcatSession, density: Density, listState: androidx.compose.foundation.lazy.LazyListState,
    charW: Float, longest: Int, hScroll: ScrollState, layouts: HashMap<Int, TextLayoutResult>,
    gutterPx: Float,
    geometry: State<Triple<Density, Float, Float>>,
    palette: Palette, wrapSp: Float, scope: CoroutineScope, lineH: Float, mono: TextStyle, focus: FocusRequester,
    rows: androidx.compose.runtime.MutableState<List<Row>>,
    sel: androidx.compose.runtime.MutableState<Selection?>,
    menu: androidx.compose.runtime.MutableState<MenuState?>,
    collapsedJson: androidx.compose.runtime.MutableState<Map<Int, Set<Int>>>,
    toggled: androidx.compose.runtime.MutableState<Set<Int>>,
) {
    // Soft-wrap fits the frame; otherwise the body is at least as wide as
    // the widest row plus 70 extra columns, and h-scrolls as a unit.
    val contentWidth = if (session.softWrap) maxWidth
        else maxOf(maxWidth, with(density) { (charW * (longest + 70)).toDp() })

    // One vertically-scrollable container hosting the lazy column.
    VerticallyScrollableContainer(scrollState = listState) {
        // The body width passed here follows the rule above. For example, with charW 8 px, longest
        // 100 and density 2, the result is 8 × 170 = 1360 px, or 680 dp, and it is used only if it
        // exceeds maxWidth.
        horizontalScrollBody(
            hScroll, contentWidth, listState, layouts, gutterPx, geometry, session, palette, wrapSp,
            scope, charW, lineH, mono, focus, rows, sel, menu, collapsedJson, toggled,
        )
    }

    // Context menu anchored at the click point.
    menu.value?.let { m ->
        Box(Modifier.offset { menuOffset(m, this) }) {
            // The menu receives the same rows, sel, listState and toggled holders, so its items
            // can act on them. Dismissal is delegated to dismissMenu together with the request
            // value.
            PopupMenu(
                onDismissRequest = { dismissMenu(menu, it) },
                horizontalAlignment = Alignment.Start,
            ) { popupMenu(m, rows, menu, sel, session, palette, wrapSp, scope, listState, toggled) }
        }
    }
}

/**
 * Returns only the text of row i as displayAt builds it for the current session, palette and wrap
 * width.
 */
private fun selectionTextAt(
    session: LogcatSession, palette: Palette, wrapSp: Float,
    rows: androidx.compose.runtime.MutableState<List<Row>>, i: Int,
): String = displayAt(session, palette, wrapSp, rows, i).text

/*
 * Top-level helpers for a logcat panel: thin accessors over Compose state holders, plus actions
 * built on the row list and the drag selection. The actions turn a selection into copy text or log
 * entries, build bug reports and copy them to the clipboard, and jump to an entry. Every helper
 * reads rows through getRows at call time, so it sees the current list rather than a captured one.
 * Bug reports and jumps run in coroutines launched in the caller's scope.
 */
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
private fun getMenu(menu: MutableState<MenuState?>): MenuState? = menu.value
fun setMenu(menu: MutableState<MenuState?>, v: MenuState?) { menu.value = v }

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
    return selectedText(getRows(rows), { i -> selectionTextAt(session, palette, wrapSp, rows, i) }, s)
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
        // If the selection yields no entries, the report falls back to the entry of the
        // selection's start row, if that row has one.
        val entries = selectedEntries(sel, rows).ifEmpty { listOfNotNull(getRows(rows).getOrNull(getSelection(sel)!!.startRow)?.entry) }
        bugReport(scope, session, "selection", entries, text.lines())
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
