/*
 * Runs edge auto-scroll while a selection drag is in progress. Every 30 ms it checks whether the
 * pointer is above or below the viewport. If so, it scrolls toward the pointer, extends the
 * selection to it, and turns follow back on once the offset reaches zero. It stops only when the
 * given scope is cancelled.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal class LogCanvasAutoScrollLoop(
    private val state: CanvasViewState,
    private val ui: ComposeUiBridge,
    private val hOffset: () -> Int,
) {
    suspend fun scroll(scope: CoroutineScope) {
        while (scope.isActive) {
            delay(30L)
            // The pointer counts as off the viewport only when strictly above 0 or below
            // viewportH.
            val off = state.pointerY < 0f || state.pointerY > state.viewportH
            if (off) {
                val dist = if (state.pointerY < 0f) -state.pointerY else state.pointerY - state.viewportH
                // The step grows with distance but is held between 4 and 60, and its sign gives
                // the direction. Pointer at -10 gives +10; pointer 100 past the bottom gives -60.
                val delta = dist.coerceIn(4f, 60f).let { sp -> if (state.pointerY < 0f) sp else -sp }
                state.autoScroll(delta, ui.canvasItems, RowHeightEstimator(state, ui))
                // Re-extends the selection to the stored pointer after the content moved, with no
                // horizontal shift when wrapping.
                state.dragTo(state.gutter, if (wrapNow(ui)) 0f else hOffset().toFloat(), ui)
                // Turns follow back on only when the offset is exactly 0 and follow is currently
                // off.
                if (state.offset == 0f && !ui.follow) ui.follow = true
            }
        }
    }
}
