/*
 * Handles each pointer move of a drag on the log canvas. It consumes the change, marks the gesture
 * as moved, stores the pointer position in the shared state and extends the selection. On the
 * first move it turns follow mode off and starts one auto-scroll coroutine, which it keeps in the
 * shared Job ref.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.ui.input.pointer.PointerInputChange

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal class LogCanvasPointerDrag(
    private val down: PointerInputChange,
    private val moved: Ref.BooleanRef,
    private val state: CanvasViewState,
    private val ui: ComposeUiBridge,
    private val hOffset: () -> Int,
    private val auto: Ref.ObjectRef<Job?>,
    private val scope: CoroutineScope
) : (PointerInputChange) -> Unit {
    override fun invoke(ch: PointerInputChange) {
        ch.consume()
        // For example, going from x=10 to x=15 exceeds the 4-pixel slop and sets moved, while a
        // 3-pixel jitter does not. Nothing here ever resets the flag.
        if (kotlin.math.abs(ch.position.x - down.position.x) > 4f || kotlin.math.abs(ch.position.y - down.position.y) > 4f) moved.element =
            true
        state.pointerX = ch.position.x; state.pointerY = ch.position.y
        state.dragTo(state.gutter, if (wrapNow(ui)) 0f else hOffset().toFloat(), ui)
        // Auto-scroll while dragging past the top/bottom edge,
        // keeping the selection extending the whole time:
        if (auto.element == null) {
            if (ui.follow) ui.follow = false // dragging pulls you out of follow
            // The loop re-reads pointerY every 30 ms, so later moves steer the scrolling without
            // starting another job.
            auto.element = scope.launch {
                while (isActive) {
                    kotlinx.coroutines.delay(30)
                    if (!(state.pointerY < 0f || state.pointerY > state.viewportH)) continue
                    // Speed grows with distance past the edge.
                    val past = if (state.pointerY < 0f) -state.pointerY else state.pointerY - state.viewportH
                    // For example, pointerY=-20 gives past=20 and speed 20, pointerY=-100 is
                    // capped at 60, and pointerY=-1 is raised to 4.
                    val speed = past.coerceIn(4f, 60f)
                    state.autoScroll(if (state.pointerY < 0f) speed else -speed, ui.canvasItems) { i -> state.estimate(i, ui) }
                    state.dragTo(state.gutter, if (wrapNow(ui)) 0f else hOffset().toFloat(), ui)
                    if (state.offset == 0f && !ui.follow) ui.follow = true // hit the bottom
                }
            }
        }
    }
}
