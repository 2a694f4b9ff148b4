/*
 * Handles pointer input on the log list by creating new click-tracking refs each time the pointer
 * input block runs and passing them, along with all the panel state, to handlePointerInput, which
 * runs inside awaitPointerEventScope. The refs let that block carry the click count, last clicked
 * row and last click time from one pointer event to the next. The companion's hit function turns a
 * pointer position into a row index, a character offset in that row's recorded text layout, and
 * whether the point lies in the gutter.
 */
package com.elsatix.logcactus.plugin.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.Density

import com.elsatix.logcactus.plugin.LogcatSession

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope

/**
 * Pointer input for the log list. Click tracking (count, last row, last click time) is held in
 * refs so the pointer event loop can update it across events.
 */
internal class LogcatPanelPointerHandler(
    private val focus: FocusRequester,
    private val listState: LazyListState,
    private val session: LogcatSession,
    private val scope: CoroutineScope,
    private val layouts: HashMap<Int, TextLayoutResult>,
    private val gutterPx: Float,
    private val rowsState: MutableState<List<Row>>,
    private val selState: MutableState<Selection?>,
    private val menuState: MutableState<MenuState?>,
    private val geometryState: State<Triple<Density, Float, Float>>,
    private val collapsedJsonState: MutableState<Map<Int, Set<Int>>>,
    private val toggledState: MutableState<Set<Int>>,
    private val palette: Palette,
    private val wrapSp: Float,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        val lastClickMs = Ref.LongRef()
        val lastRow = Ref.IntRef()
        // Minus one means no row has been clicked yet; the IntRef default of zero would match the
        // first row and could turn a first click there into a double click.
        lastRow.element = -1
        val clickCount = Ref.IntRef()
        awaitPointerEventScope {
            handlePointerInput(
                focus,
                listState,
                session,
                clickCount,
                lastRow,
                lastClickMs,
                scope,
                layouts,
                gutterPx,
                rowsState,
                selState,
                menuState,
                geometryState,
                collapsedJsonState,
                toggledState,
                palette,
                wrapSp,
            )
        }
    }

    companion object {
        /**
         * Maps a pointer position to (item index, text offset, in gutter). Positions outside the
         * visible items snap to the first or last one; null when nothing is visible.
         */
        internal fun hit(
            listState: LazyListState,
            layouts: HashMap<Int, TextLayoutResult>,
            gutterPx: Float,
            p: Offset,
        ): Triple<Int, Int, Boolean>? {
            val info = listState.layoutInfo
            val items = info.visibleItemsInfo
            if (items.isEmpty()) return null
            // For example, with visible items at offsets 0 and 20, each 20 tall, y = 50 matches
            // neither, is not above the first, and so snaps to the last item; y = -5 snaps to the
            // first.
            val item =
                items.firstOrNull { p.y >= it.offset && p.y < it.offset + it.size }
                    ?: if (p.y < items.first().offset) items.first() else items.last()
            // Without a recorded layout, the hit falls on the row's start and counts as outside
            // the gutter.
            val layout = layouts[item.index] ?: return Triple(item.index, 0, false)
            // Points inside the gutter map to text x = 0, so they land on the line's first
            // character.
            val textLeft = (p.x - gutterPx).coerceAtLeast(0f)
            // Clamping keeps snapped or out-of-row points inside this layout's height, so the
            // offset comes from the row's own first or last line.
            val ly = (p.y - item.offset).coerceIn(0f, layout.size.height - 1f)
            return Triple(item.index, layout.getOffsetForPosition(Offset(textLeft, ly)), p.x < gutterPx)
        }
    }
}
