package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Moves the current (1-based) match one step, wrapping around, and scrolls to it. */
internal fun searchStep(
    searchMatches: List<SearchMatch>,
    ui: ComposeUiBridge,
    coroutineScope: CoroutineScope,
    searchCurrentMatch: MutableState<Int>,
    listState: LazyListState,
    forward: Boolean,
) {
    if (searchMatches.isEmpty()) return
    val n = searchMatches.size
    val current = searchCurrentMatch.value
    val next = if (forward) {
        if (current >= n) 1 else current + 1
    } else {
        if (current <= 1 || current > n) n else current - 1
    }
    searchCurrentMatch.value = next
    val row = searchMatches[next - 1].rowIndex
    if (ui.canvasMode) {
        ui.scrollCanvasToItem(row)
    } else {
        coroutineScope.launch { listState.animateScrollToItem(row) }
    }
}
