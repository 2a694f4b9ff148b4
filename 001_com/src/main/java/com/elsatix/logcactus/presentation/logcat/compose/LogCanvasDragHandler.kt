/*
 * Handles each move of a primary-button drag on the log canvas. It consumes the change, and marks
 * the gesture as moved once the pointer leaves a 4 px box around the press. It then stores the
 * pointer and extends the selection. The first move launches one LogCanvasAutoScrollLoop and parks
 * its Job in the shared ref, which the caller cancels when the drag ends.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.ui.input.pointer.PointerInputChange

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import kotlin.math.abs

import kotlin.jvm.internal.Ref

internal class LogCanvasDragHandler(
    private val down: PointerInputChange,
    private val moved: Ref.BooleanRef,
    private val state: CanvasViewState,
    private val ui: ComposeUiBridge,
    private val hOffset: () -> Int,
    private val auto: Ref.ObjectRef<Job?>,
    private val scope: CoroutineScope,
) : (PointerInputChange) -> Unit {
    override fun invoke(change: PointerInputChange) {
        change.consume()
        // Movement is tested per axis against the press position, so 5 px in x alone already sets
        // moved. Once set, moved is never cleared here.
        if (abs(change.position.x - down.position.x) > 4f ||
            abs(change.position.y - down.position.y) > 4f
        ) moved.element = true
        state.pointerX = change.position.x
        state.pointerY = change.position.y
        // Uses a zero horizontal shift while wrapping, otherwise the current hOffset.
        state.dragTo(state.gutter, if (wrapNow(ui)) 0f else hOffset().toFloat(), ui)
        // Start edge auto-scroll once; it reads the live pointer and viewport.
        if (auto.element == null) {
            // Follow is switched off so the auto-scroll loop can move the view freely.
            if (ui.follow) ui.follow = false
            val loop = LogCanvasAutoScrollLoop(state, ui, hOffset)
            // Stored in auto so later moves skip this block and the caller can cancel the loop
            // after drag returns.
            auto.element = scope.launch { loop.scroll(this) }
        }
    }
}
