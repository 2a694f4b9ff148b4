/*
 * No-argument callback that passes its UI bridge, list state and coroutine scope to goToBookmark
 * with next set to false. It differs from GoToBookmarkTrueAction only in that flag.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope

internal class GoToBookmarkFalseAction(
    private val ui: ComposeUiBridge,
    private val listState: LazyListState,
    private val coroutineScope: CoroutineScope,
) : Function0<Unit> {
    override fun invoke() {
        goToBookmark(
            ui = ui,
            listState = listState,
            coroutineScope = coroutineScope,
            next = false,
        )
    }
}
