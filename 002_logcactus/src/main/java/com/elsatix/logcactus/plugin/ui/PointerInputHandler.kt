/*
 * Routes each pointer press over the log list to one action: a context menu, a JSON fold toggle, a
 * gutter fold or bookmark, a badge bookmark, or a text selection. Each press is hit-tested into a
 * row, a text offset and a gutter flag, then checked against those cases in order. All results go
 * into Compose state holders that the caller also reads. The three Ref counters keep the click
 * history between presses, which lets double and triple clicks be counted. The outer loop never
 * exits by itself, so it runs for as long as the surrounding pointer-input coroutine lives.
 */
package com.elsatix.logcactus.plugin.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elsatix.logcactus.plugin.LogcatSession
import java.util.HashMap
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@OptIn(ExperimentalComposeUiApi::class)
internal suspend fun AwaitPointerEventScope.handlePointerInput(
    focusRequester: FocusRequester,
    listState: LazyListState,
    session: LogcatSession,
    clickCount: Ref.IntRef,
    lastClickRow: Ref.IntRef,
    lastClickTime: Ref.LongRef,
    scope: CoroutineScope,
    layoutsByIndex: HashMap<Int, TextLayoutResult>,
    gutterWidthPx: Float,
    rowsState: androidx.compose.runtime.MutableState<List<Row>>,
    selectionState: androidx.compose.runtime.MutableState<Selection?>,
    menuState: androidx.compose.runtime.MutableState<MenuState?>,
    geomState: androidx.compose.runtime.State<Triple<androidx.compose.ui.unit.Density, Float, Float>>,
    foldedState: androidx.compose.runtime.MutableState<Map<Int, Set<Int>>>,
    toggledState: androidx.compose.runtime.MutableState<Set<Int>>,
    palette: Palette,
    wrapSp: Float,
) {
    while (true) {
        val event = awaitPointerEvent()
        // Only presses start handling; moves and releases outside a drag are dropped here.
        if (event.type != PointerEventType.Press) continue
        val change = event.changes.first()
        val pos = change.position
        // A null hit, where no laid-out row is under the pointer, skips the press.
        val h = LogcatPanelPointerHandler.hit(listState, layoutsByIndex, gutterWidthPx, pos) ?: continue
        val row = h.first
        val offset = h.second
        val inGutter = h.third
        // The list of rows can shrink after layout, so this check keeps the rowsState.value[row]
        // lookups below inside bounds.
        if (row >= rowsState.value.size) continue
        focusRequester.requestFocus()
        if (event.button == PointerButton.Secondary) {
            // Right click: select the clicked spot unless it lies inside the selection, then open the menu there
            val sel = selectionState.value
            // Only rows are compared, not offsets, so a right click anywhere on a row inside a
            // multi-row selection keeps that selection for the menu.
            val inside = sel != null && !sel.isEmpty && row in sel.startRow..sel.endRow
            if (!inside) selectionState.value = Selection(row, offset, row, offset)
            menuState.value = MenuState(row, pos.x.roundToInt(), pos.y.roundToInt())
            continue
        }
        if (event.button != PointerButton.Primary) continue

        // A click on the fold box of a foldable JSON detail line toggles that fold
        val clickedRow = rowsState.value[row]
        if (clickedRow is Row.Detail && clickedRow.foldable) {
            // This is the row's top in the viewport, used to turn the pointer's y into a row-local
            // y for the box test; it falls back to 0 if the row isn't visible.
            val topPx = listState.layoutInfo.visibleItemsInfo.firstOrNull { it.index == row }?.offset ?: 0
            // A 3dp margin around the fold box makes the small target easier to hit.
            val slop = 3.dp.toPx()
            val (density, chw, clh) = geomState.value
            val box = density.foldBox(chw, clh, jsonPrefixLength(clickedRow.entry, session)).inflate(slop)
            if (box.contains(Offset(pos.x, pos.y - topPx))) {
                toggleJsonFold(foldedState, selectionState, clickedRow)
                continue
            }
        }

        if (inGutter) {
            val gutterRow = rowsState.value[row]
            // Stack rows and entries with expandable JSON fold from the gutter instead of
            // bookmarking.
            if (gutterRow is Row.Stack || (gutterRow is Row.Entry && gutterRow.expandableJson)) {
                toggleFold(rowsState, toggledState, row)
                continue
            }
            // Other rows toggle their bookmark from the gutter; detail rows don't
            if (gutterRow !is Row.Detail) session.toggleBookmark(gutterRow.entry)
            continue
        }

        val display = displayAt(session, palette, wrapSp, rowsState, row)
        val text = display.text

        // A click on the badge (a bold span with a visible background) toggles the bookmark
        val badge = display.spanStyles
            .firstOrNull { it.item.fontWeight == FontWeight.Bold && it.item.background.alpha > 0f }
        if (clickedRow is Row.Entry && badge != null &&
            offset in badge.start until badge.end
        ) {
            session.toggleBookmark(clickedRow.entry)
            continue
        }

        // Count repeated clicks on the same row
        val now = System.currentTimeMillis()
        // For example, presses on row 5 at 1000, 1200 and 1400 ms count 1, 2 and 3; a fourth press
        // at 1800 ms resets to 1 because the gap is 350 ms or more.
        clickCount.element = if (row == lastClickRow.element && now - lastClickTime.element < 350) clickCount.element + 1 else 1
        lastClickTime.element = now
        lastClickRow.element = row

        menuState.value = null
        // Shift extends only when a selection already exists, keeping its anchor and moving just
        // its far end.
        val extend = event.keyboardModifiers.isShiftPressed && selectionState.value != null
        if (extend) {
            val cur = selectionState.value!!
            selectionState.value = Selection(cur.aRow, cur.aOff, row, offset)
        } else if (clickCount.element == 2) {
            // The offset is clamped to the text, then the word is found by stepping left and right
            // while isWordChar holds.
            val o = offset.coerceIn(0, text.length)
            var s = o; var e = o
            while (s > 0 && isWordChar(text[s - 1])) s--
            while (e < text.length && isWordChar(text[e])) e++
            selectionState.value = Selection(row, s, row, e)
        } else if (clickCount.element >= 3) {
            selectionState.value = Selection(row, 0, row, text.length)
        } else {
            selectionState.value = Selection(row, offset, row, offset)
        }

        // Double and triple clicks keep their word or line selection and don't start a drag.
        if (clickCount.element >= 2) continue
        val anchorRow = selectionState.value!!.aRow
        val anchorOff = selectionState.value!!.aOff
        // A shift-press still waits here until release, but it never changes the selection while
        // dragging.
        val draggingNoExtend = !event.keyboardModifiers.isShiftPressed
        while (true) {
            val drag = awaitPointerEvent()
            val c = drag.changes.first()
            // The drag ends on a release event or once the pointer is no longer pressed.
            if (drag.type != PointerEventType.Release && c.pressed) {
                if (drag.type == PointerEventType.Move && draggingNoExtend) {
                    val h2 = LogcatPanelPointerHandler.hit(listState, layoutsByIndex, gutterWidthPx, c.position) ?: continue
                    selectionState.value = Selection(anchorRow, anchorOff, h2.first, h2.second)
                    val vh = listState.layoutInfo.viewportSize.height
                    // Dragging past the top or bottom edge scrolls the list
                    if (c.position.y < 0) scope.launch { listState.scrollToItem((listState.firstVisibleItemIndex - 1).coerceAtLeast(0)) }
                    else if (c.position.y > vh) scope.launch { listState.scrollToItem(listState.firstVisibleItemIndex + 1) }
                    c.consume()
                }
            } else break
        }
    }
}
