/*
 * Supplies the visible lines from state, recomputed against ui.canvasItems on each call.
 */
package com.elsatix.logcactus.presentation.logcat.compose

private class VisibleLinesFunction(
    private val state: CanvasViewState,
    private val ui: ComposeUiBridge
) : Function0<List<String>> {
    override fun invoke(): List<String> = state.visibleLines(ui.canvasItems, ui)
}
