/*
 * Binds CanvasViewState.estimate and a UI bridge into a function that sizes a single CanvasItem.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import com.elsatix.logcactus.presentation.logcat.CanvasItem

/** Size estimator for canvas items. */
internal class LogCanvasEstimateLambda(
    private val state: CanvasViewState,
    private val ui: ComposeUiBridge,
) : (CanvasItem) -> Float {
    override fun invoke(e: CanvasItem): Float = state.estimate(e, ui)
}
