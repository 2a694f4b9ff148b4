/*
 * Recomputes the stick-to-bottom flag whenever a false value arrives from the flow, ignoring empty
 * lists and scrolls the code counts as its own.
 */
package com.elsatix.logcactus.plugin.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

internal class AutoScrollCollector(
    private val listState: LazyListState,
    private val lastAutoScroll: MutableState<Long>,
    private val stickToBottom: MutableState<Boolean>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Scrolling that ends within 300 ms of an automatic scroll is treated as our own.
        val ourScroll = System.currentTimeMillis() - lastAutoScroll.value < 300
        if (!value && !ourScroll && listState.layoutInfo.totalItemsCount > 0) {
            // Stays true only when the list cannot scroll further forward, meaning it rests at the
            // bottom.
            stickToBottom.value = !listState.canScrollForward
        }
    }
}
