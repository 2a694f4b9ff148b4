/*
 * Turns CanvasViewState.estimate into a plain function of a CanvasItem, bound to one view state
 * and UI bridge.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import com.elsatix.logcactus.presentation.logcat.CanvasItem

/** Estimator for the auto-scroll loop. */
internal class LogCanvasAutoScrollEstimateLambda(
    private val state: CanvasViewState,
    private val ui: ComposeUiBridge,
) : (CanvasItem) -> Float {
    /**
     * Delegates to state.estimate, passing the bridge the instance holds.
     */
    override fun invoke(e: CanvasItem): Float = state.estimate(e, ui)
}
