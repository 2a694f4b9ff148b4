package com.elsatix.logcactus.presentation.logcat.compose

import com.elsatix.logcactus.presentation.logcat.CanvasItem

/** Resolves the text for a menu item at click time (bookmark text, else formatted line). */
internal class MenuTextProvider(
  private val state: CanvasViewState,
  private val item: CanvasItem,
  private val ui: ComposeUiBridge,
) : () -> String {
  override fun invoke(): String = state.bookmarkTextOf(item, ui) ?: state.textOf(item, ui).text
}
