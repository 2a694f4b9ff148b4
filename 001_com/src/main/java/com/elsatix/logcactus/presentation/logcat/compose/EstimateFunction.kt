/*
 * Wraps CanvasViewState.estimate as a function object, giving a Float estimate for each
 * CanvasItem.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import com.elsatix.logcactus.presentation.logcat.CanvasItem

private class EstimateFunction(
    private val state: CanvasViewState,
    private val ui: ComposeUiBridge
) : Function1<CanvasItem, Float> {
    override fun invoke(e: CanvasItem): Float = state.estimate(e, ui)
}
