/*
 * Two no-argument callbacks that forward the same bridge, list state and coroutine scope to
 * goToStackFrame and differ only in the direction flag: false for the previous frame, true for the
 * next. Each holds its arguments as given, so every call reuses the same list state and scope.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope

internal class GoToPreviousStackFrameAction(private val ui: ComposeUiBridge,
                                    private val listState: LazyListState,
                                    private val coroutineScope: CoroutineScope) : Function0<Unit> {
    override operator fun invoke() {
        goToStackFrame(ui, listState, coroutineScope, false)
    }
}

internal class GoToNextStackFrameAction(
    private val ui: ComposeUiBridge,
    private val listState: LazyListState,
    private val coroutineScope: CoroutineScope,
) : Function0<Unit> {
    override fun invoke() {
        goToStackFrame(
            ui = ui,
            listState = listState,
            coroutineScope = coroutineScope,
            next = true,
        )
    }
}
