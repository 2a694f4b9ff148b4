package com.elsatix.logcactus.presentation.logcat.compose

/** The selected text while a selection is active, otherwise empty. */
internal class SelectionTextSupplier(private val state: CanvasViewState, private val ui: ComposeUiBridge) : () -> String {
  override fun invoke(): String = if (state.hasSelection()) state.selectedText(ui.canvasItems, ui) else ""
}
