/*
 * Steps to the next or previous stack frame. In canvas mode the bridge handles the move; in list
 * mode the visible rows are scanned here and the list is scrolled to the first match.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.foundation.lazy.LazyListState
import com.elsatix.logcactus.presentation.logcat.RowFold
import com.elsatix.logcactus.presentation.logcat.StackFolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Moves to the next (or previous) stack frame, wrapping around the rows. */
internal fun goToStackFrame(
    ui: ComposeUiBridge,
    listState: LazyListState,
    coroutineScope: CoroutineScope,
    next: Boolean,
) {
    if (ui.canvasMode) {
        ui.jumpToStackFrameCanvas(next)
        return
    }
    val rows = ui.visibleRows
    val n = rows.size
    val from = listState.firstVisibleItemIndex
    // Starts one row past the first visible row and checks at most n rows, wrapping with mod. With
    // n = 5, from = 4 and next set, the order is 0, 1, 2, 3, 4. With no rows the range is empty,
    // so mod by zero is never reached.
    for (step in 1..n) {
        val index = if (next) (from + step).mod(n) else (from - step).mod(n)
        val row = rows[index]
        // && binds tighter than ||. A row counts if it is a folded stack, or if it is unfolded and
        // its message is a frame.
        if (row.fold?.kind == RowFold.Kind.STACK || row.fold == null && StackFolder.isFrame(row.message)) {
            ui.follow = false
            coroutineScope.launch { listState.animateScrollToItem(index) }
            return
        }
    }
}
