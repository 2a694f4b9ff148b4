/*
 * Gives an unmeasured row's height by calling CanvasViewState.estimate, the same way
 * RowHeightEstimator does.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import com.elsatix.logcactus.presentation.logcat.CanvasItem

internal class RowHeightEstimatorFallback(private val state: CanvasViewState, private val ui: ComposeUiBridge) : (CanvasItem) -> Float {
  override fun invoke(e: CanvasItem): Float = state.estimate(e, ui)
}
