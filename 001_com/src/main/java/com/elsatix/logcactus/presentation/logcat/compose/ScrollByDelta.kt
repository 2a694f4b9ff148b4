/*
 * Scrolls the canvas by a pixel delta clamped to the content range, updates the follow flag, bumps
 * tick, and returns the distance actually moved.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.runtime.MutableState

internal fun scrollByDelta(state: CanvasViewState, ui: ComposeUiBridge, tick: MutableState<Int>, delta: Float): Float {
    val rows = ui.canvasItems
    val before = state.offset
    // When the content is shorter than the viewport this is negative, and the clamp below keeps
    // the offset at 0.
    val max = state.totalHeight(rows) { state.estimate(it, ui) } - state.viewportH
    // With total 1000, viewport 400 and offset 550, a delta of 100 clamps to 600 and 50 is
    // returned.
    state.applyOffset((state.offset + delta).coerceIn(0f, max.coerceAtLeast(0f)))
    // Leaving the top turns follow off; an upward scroll that lands at 0 turns it back on.
    if (state.offset > 0f && ui.follow) ui.follow = false
    if (state.offset == 0f && delta < 0f && !ui.follow) ui.follow = true
    tick.value++
    return state.offset - before
}
