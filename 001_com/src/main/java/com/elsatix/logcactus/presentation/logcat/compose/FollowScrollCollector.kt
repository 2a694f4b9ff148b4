/*
 * While follow is set, scrolls the list to the last visible row each time that row's id changes.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshotFlow

internal suspend fun ComposeUiBridge.scrollToFollowIfNeeded(listState: LazyListState) {
    if (!follow) return
    snapshotFlow { lastVisibleRowId() }.collect {
        val rows = visibleRows
        if (rows.isEmpty()) return@collect
        val target = rows.lastIndex
        val current = listState.firstVisibleItemIndex
        val dist = target - current
        // E.g. target 39 and first visible 35 give dist 4, an animated scroll; dist at most 0
        // never scrolls back.
        if (dist <= 0) return@collect
        // Близкую цель прокручиваем с анимацией, дальнюю — сразу.
        if (dist <= 8) listState.animateScrollToItem(target)
        else listState.scrollToItem(target)
    }
}
