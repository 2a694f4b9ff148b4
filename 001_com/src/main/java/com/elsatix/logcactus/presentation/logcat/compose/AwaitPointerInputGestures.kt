/*
 * Opens one pointer-event scope and passes every event to handlePointerEvents, along with the
 * coroutine scope it was given, which the handler uses to launch the auto-scroll loop during
 * drags.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope

// Mouse interaction on the canvas: hover, clicks, menus and drags.
internal suspend fun PointerInputScope.awaitPointerInputGestures(
    scope: CoroutineScope,
    state: CanvasViewState,
    ui: ComposeUiBridge,
    hOffset: () -> Int,
    focusRequester: FocusRequester,
    overLink: MutableState<Boolean>,
    menu: MutableState<MenuRequest?>,
    tick: MutableState<Int>,
) {
    awaitPointerEventScope {
        handlePointerEvents(state, ui, hOffset, focusRequester, overLink, menu, tick, scope)
    }
}
