package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope

/**
 * Animates the list to the item at [index].
 */
internal class ScrollToItemCoroutine(
    private val listState: LazyListState,
    private val index: Int
) {
    suspend operator fun invoke(coroutineScope: CoroutineScope) {
        listState.animateScrollToItem(index)
    }
}
