/*
 * On each flow emission, scrolls the list toward the last of the bridge's visibleRows; the emitted
 * Long itself is ignored.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.foundation.lazy.LazyListState

import kotlinx.coroutines.flow.FlowCollector

class ScrollToLatestCollector(
    private val ui: ComposeUiBridge,
    private val listState: LazyListState,
) : FlowCollector<Long?> {
    override suspend fun emit(value: Long?) {
        val renderedRows = ui.visibleRows
        // With no rows there is no target index to scroll to.
        if (renderedRows.isEmpty()) return
        val lastVisibleIndex = renderedRows.lastIndex
        val distance = lastVisibleIndex - listState.firstVisibleItemIndex
        // Stops if the first visible item is already at or past that row.
        if (distance <= 0) return
        // Short jumps are animated, long ones jump straight to the end.
        if (kotlin.math.abs(distance) <= 8) {
            listState.animateScrollToItem(index = lastVisibleIndex)
        } else {
            listState.scrollToItem(index = lastVisibleIndex)
        }
    }
}
