/*
 * Jumps the list to its final row, stamping the time first so AutoScrollCollector treats the
 * resulting scroll as automatic.
 */
package com.elsatix.logcactus.plugin.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

internal suspend fun scrollToLastItem(
    listState: LazyListState,
    lastAutoScroll: MutableState<Long>,
    rows: MutableState<List<Row>>,
) {
    lastAutoScroll.value = System.currentTimeMillis()
    listState.scrollToItem(rows.value.lastIndex)
}
