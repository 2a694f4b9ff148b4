/*
 * Handles keyboard shortcuts on the log canvas and reports whether each event was consumed. Only
 * key-down events are considered. Cmd or Ctrl with C copies the selected text, Cmd or Ctrl with A
 * selects every row, and Escape clears a selection if one exists.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

internal class LogCanvasKeyHandler(
    private val state: CanvasViewState,
    private val ui: ComposeUiBridge,
    private val clipboard: ClipboardManager,
) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean = if (e.type != KeyEventType.KeyDown) {
        false
    } else {
        val mod = e.isMetaPressed || e.isCtrlPressed
        if (mod && e.key == Key.C) {
            val t = state.selectedText(ui.canvasItems, ui)
            if (t.isNotEmpty()) clipboard.setText(AnnotatedString(t))
            // An empty selection copies nothing and returns false, so Ctrl+C stays unconsumed.
            t.isNotEmpty()
        } else if (mod && e.key == Key.A) {
            state.selectAll(ui.canvasItems, ui)
            true
        } else if (e.key == Key.Escape && state.hasSelection()) {
            state.clearSelection()
            true
        } else {
            false
        }
    }
}
