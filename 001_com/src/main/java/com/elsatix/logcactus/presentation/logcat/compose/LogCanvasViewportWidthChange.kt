/*
 * Records the new canvas size in the view state, reports the width left after the gutter, and
 * bumps the tick. For example, width 1080 with gutterPx 48.5 reports 1031 because toInt truncates.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntSize

internal class LogCanvasViewportWidthChange(
    private val state: CanvasViewState,
    private val onViewportWidth: (Int) -> Unit,
    private val gutterPx: Float,
    private val tickState: MutableState<Int>,
) : (IntSize) -> Unit {
    override fun invoke(s: IntSize) {
        state.viewportW = s.width
        state.viewportH = s.height
        onViewportWidth((s.width - gutterPx).toInt())
        tickState.value++
    }
}
