/*
 * Callback that brings a crash group into view. In canvas mode it hands the group to the bridge's
 * canvas jump. Otherwise it asks the bridge for the group's list row and animates the lazy list to
 * that row.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.foundation.lazy.LazyListState
import com.elsatix.logcactus.presentation.logcat.CrashGroup
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class JumpToCrashGroupAction(
    private val ui: ComposeUiBridge,
    private val coroutineScope: CoroutineScope,
    private val listState: LazyListState,
) : Function1<CrashGroup, Unit> {
    override fun invoke(g: CrashGroup) {
        val row = when {
            ui.canvasMode -> -2
            else -> ui.crashRowIndex(g)
        }
        if (ui.canvasMode) {
            ui.jumpToCrashCanvas(
                group = g,
            )
        } else if (row < 0) {
            // A negative row means the bridge found no visible line for this group, so the list is
            // left where it is.
            ui.showNotice("That line is no longer in the buffer or is hidden by the filter")
        } else {
            // Following is switched off before the scroll is launched.
            ui.follow = false
            coroutineScope.launch { listState.animateScrollToItem(row) }
        }
    }
}
