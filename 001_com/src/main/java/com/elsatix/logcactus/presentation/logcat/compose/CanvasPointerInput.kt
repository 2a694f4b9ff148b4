/*
 * Runs the canvas's pointer handling by opening a coroutine scope, then a pointer-event reading
 * scope, and handing state, bridge and shared mutable flags to handlePointerEvents.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.coroutineScope

private suspend fun PointerInputScope.handleCanvasPointerInput(
    state: CanvasViewState,
    ui: ComposeUiBridge,
    hOffset: () -> Int,
    focusRequester: FocusRequester,
    overLink: MutableState<Boolean>,
    menu: MutableState<MenuRequest?>,
    tick: MutableState<Int>
) = coroutineScope {
    awaitPointerEventScope {
        // this@coroutineScope is the outer coroutine scope, not the restricted event scope, so
        // coroutines can be launched from it.
        handlePointerEvents(state, ui, hOffset, focusRequester, overLink, menu, tick, this@coroutineScope)
    }
}
