/*
 * Composes the logcat bottom panel. It starts the session, rebuilds the displayed rows on a
 * background dispatcher whenever entries or fold state change, and measures one monospace glyph so
 * positions can be handled as character cells. Selection, the context anchor, fold toggles and
 * collapsed JSON nodes live in remembered state that the key handler, the tool strip callbacks and
 * logArea all read and write. A follow flag pins the list to its last row as rows arrive, and it
 * is cleared when a scroll settles away from the end.
 */
package com.elsatix.logcactus.plugin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusTarget
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import com.android.tools.idea.logcat.standalone.core.LogEntry
import com.elsatix.logcactus.plugin.LogcatSession
import com.elsatix.logcactus.plugin.ViewOptions
import com.elsatix.logcactus.plugin.tools.DeviceTools
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.component.Divider
import org.jetbrains.jewel.ui.component.Text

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
        buildRows(session, toggledState.value, collapsedJsonState.value)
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
    val ctxAnchorState = remember { mutableStateOf<CtxAnchor?>(null) }
    // text layouts cached per line
    val linkLayouts = remember { HashMap<Int, Pair<String, TextLayoutResult>>() }
    // with soft wrap on, the width of one character in sp; 0 when it is off
    val wrapSp = if (session.softWrap) with(density) { charW.toSp().value }
        else 0f
    // Starts true, so the list opens pinned to the newest row.
    val followingState = remember { mutableStateOf(true) }
    // Zero until the first programmatic scroll; the watcher below ignores settling scrolls until
    // then.
    var lastAutoScroll by remember { mutableStateOf(0L) }
    LaunchedEffect(listState) {
        // snapshotFlow emits only when the scrolling flag actually changes, so each start and each
        // settle is seen once.
        snapshotFlow { listState.isScrollInProgress }.collect { scrolling ->
            // once a scroll settles, keep following only while the list sits at its end
            if (!scrolling && lastAutoScroll != 0L) followingState.value = !listState.canScrollForward
        }
    }
    // Runs when the row count changes or pause toggles; with following on, growth from 120 to 121
    // rows scrolls to index 120, and unpausing catches up to the end.
    LaunchedEffect(rowsState.value.size, session.paused) {
        if (followingState.value && !session.paused && rowsState.value.isNotEmpty()) {
            lastAutoScroll = System.currentTimeMillis()
            listState.scrollToItem(rowsState.value.lastIndex)
        }
    }

    Row(
        Modifier.fillMaxSize().focusRequester(focus).focusTarget().onPreviewKeyEvent { key ->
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
                        session, listState, rowsState, scope, followingState,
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
            { on: Boolean ->
                followingState.value = on
                // Turning follow on jumps to the last row at once and stamps lastAutoScroll, so
                // when this scroll settles at the end the watcher keeps following on.
                if (on && rowsState.value.isNotEmpty()) scope.launch {
                    lastAutoScroll = System.currentTimeMillis()
                    listState.scrollToItem(rowsState.value.lastIndex)
                }
            },
            { bugReportOfSelection(selState, rowsState, session, palette, wrapSp, scope, listState) },
            { scope.launch { session.clear() } },
            { entry: LogEntry -> jumpTo(scope, rowsState, listState, followingState, entry) },
            { bookmarkStep(session, listState, rowsState, scope, followingState, forward = false) },
            { bookmarkStep(session, listState, rowsState, scope, followingState, forward = true) },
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
                // The constraints scope is passed to logArea as its last argument, giving it the
                // space available for the list.
                BoxWithConstraints(Modifier.fillMaxSize()) {
                    logArea(session, density, listState, charW, maxChars, hScroll, linkLayouts, gutterPx, geometry, palette, wrapSp, scope, lineH, mono, focus, rowsState, selState, ctxAnchorState, collapsedJsonState, toggledState, this)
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
