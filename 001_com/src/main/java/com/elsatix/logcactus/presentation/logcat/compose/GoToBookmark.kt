/*
 * Steps to a bookmark. In canvas mode the bridge handles the move; in list mode the bridge picks a
 * row relative to the first visible item and this function scrolls the list to it.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Moves to the next (or previous) bookmark: the canvas scrolls itself, the list is scrolled here. */
internal fun goToBookmark(
    ui: ComposeUiBridge,
    listState: LazyListState,
    coroutineScope: CoroutineScope,
    next: Boolean,
) {
    if (ui.canvasMode) {
        ui.jumpToBookmarkCanvas(next)
        return
    }
    // A negative row means no bookmark was found among the visible rows. An empty bookmark set is
    // checked first, so that its notice wins.
    val row = ui.findBookmarkRow(listState.firstVisibleItemIndex, next)
    when {
        ui.bookmarks.isEmpty() -> ui.showNotice("No bookmarks: click a level badge to add one")
        row < 0 -> ui.showNotice("Bookmarks are outside the current filter")
        else -> {
            // Follow is turned off first, so the scroll is not undone by following new lines.
            ui.follow = false
            coroutineScope.launch { listState.animateScrollToItem(row) }
        }
    }
}
