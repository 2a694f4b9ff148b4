package com.elsatix.logcactus.plugin.ui

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState

/**
 * Moves the list 40 pixels toward its start; negative deltas scroll backward.
 */
internal suspend fun scrollUpOneRow(listState: LazyListState) {
    listState.scrollBy(-40f)
}
