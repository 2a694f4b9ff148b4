/*
 * Menu action that closes the menu, then copies the canvas selection, or the supplied text when
 * nothing is selected.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

internal class CopySelectionAndClose(
  private val close: () -> Unit,
  private val state: CanvasViewState,
  private val ui: ComposeUiBridge,
  private val text: () -> String,
  private val clipboard: ClipboardManager
) : () -> Unit {
  override fun invoke() {
    close()
    // text() is evaluated only when there is no selection.
    clipboard.setText(AnnotatedString(if (state.hasSelection()) state.selectedText(ui.canvasItems, ui) else text()))
  }
}
