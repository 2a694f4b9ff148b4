/*
 * Runs the follow-scroll collector in a coroutine keyed on ui.follow, so each flip of follow
 * cancels it and starts it again.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

@Composable
internal fun FollowScrollEffect(
    ui: ComposeUiBridge,
    listState: LazyListState,
) {
    LaunchedEffect(ui.follow) {
        ui.scrollToFollowIfNeeded(listState)
    }
}
