/*
 * Adapts the canvas view state to a Compose scrollbar with the axis flipped: a state offset of 0
 * is the bottom, so the thumb position is maxOffset minus offset.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.foundation.v2.ScrollbarAdapter
import com.elsatix.logcactus.presentation.logcat.CanvasItem

internal class CanvasScrollbarAdapter(
        private val state: CanvasViewState,
        private val ui: ComposeUiBridge,
        private val est: (CanvasItem) -> Float,
        private val tick: () -> Int,
        private val onScroll: () -> Unit,
    ) : ScrollbarAdapter {
        // track thumb vs offset max = max(0, total − viewportH).
        private fun maxOffset(): Float {
                // Called only for its effect; its result is discarded.
                tick()
                return (state.totalCached(ui.canvasItems, est) - state.viewportH).coerceAtLeast(0f)
            }

        override val scrollOffset: Double
            get() = (maxOffset() - state.offset).coerceIn(0f, maxOffset()).toDouble()

        override val contentSize: Double
            get() = maxOffset().toDouble() + state.viewportH.toDouble()

        override val viewportSize: Double
            get() = state.viewportH.toDouble()

        override suspend fun scrollTo(scrollOffset: Double) {
            // Flips back: with maxOffset 500, dragging the thumb to 500 sets offset 0, the bottom.
            state.applyOffset((maxOffset() - scrollOffset.toFloat()).coerceIn(0f, maxOffset()))
            // Scrolling off the bottom stops following, and landing exactly on offset 0 resumes
            // it.
            if (state.offset > 0f && ui.follow) ui.follow = false
            if (state.offset == 0f && !ui.follow) ui.follow = true
            onScroll()
        }
    }
