package com.elsatix.logcactus.plugin.ui

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState

/**
 * Moves the list 40 pixels toward its end, matching scrollUpOneRow's step.
 */
internal suspend fun scrollDownOneRow(listState: LazyListState) {
    listState.scrollBy(40f)
}
