/*
 * Yields the selected canvas text, or an empty string when nothing is selected.
 */
package com.elsatix.logcactus.presentation.logcat.compose

private class SelectedTextFunction(
    private val state: CanvasViewState,
    private val ui: ComposeUiBridge
) : Function0<String> {
    override fun invoke(): String = if (state.hasSelection()) state.selectedText(ui.canvasItems, ui) else ""
}
