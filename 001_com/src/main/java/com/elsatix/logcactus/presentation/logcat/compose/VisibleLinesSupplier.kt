/*
 * LogCanvasDraw installs this as ui.canvasVisibleLines, and each call reads the current
 * canvasItems.
 */
package com.elsatix.logcactus.presentation.logcat.compose

internal class VisibleLinesSupplier(private val state: CanvasViewState, private val ui: ComposeUiBridge) : () -> List<String> {
  override fun invoke(): List<String> = state.visibleLines(ui.canvasItems, ui)
}
