package com.elsatix.logcactus.presentation.logcat.compose

import com.elsatix.logcactus.presentation.logcat.CanvasItem

/** Height estimate for a row that hasn't been measured yet. */
internal class RowHeightEstimator(private val state: CanvasViewState, private val ui: ComposeUiBridge) : (CanvasItem) -> Float {
  override fun invoke(e: CanvasItem): Float = state.estimate(e, ui)
}
