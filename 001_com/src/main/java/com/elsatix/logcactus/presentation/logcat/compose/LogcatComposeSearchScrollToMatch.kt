/*
 * In list mode, selects the first match (or 0 when there are none) and animates the list to its
 * row; does nothing in canvas mode.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

internal suspend fun LogcatComposeSearchScrollToMatch(
    ui: ComposeUiBridge,
    searchMatches: List<SearchMatch>,
    searchCurrentMatch: MutableState<Int>,
    listState: LazyListState
) {
    if (ui.canvasMode) return
    searchCurrentMatch.value = if (searchMatches.isEmpty()) 0 else 1
    searchMatches.firstOrNull()?.let { listState.animateScrollToItem(it.rowIndex) }
}
