/*
 * Menu action that closes the menu, then copies one row's text to the clipboard.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

import com.android.tools.idea.logcat.standalone.core.LogEntry
import com.elsatix.logcactus.presentation.logcat.CanvasItem

internal class CopyEntryAndClose(
  private val close: () -> Unit,
  private val clipboard: ClipboardManager,
  private val item: CanvasItem,
  private val entry: LogEntry
) : () -> Unit {
  override fun invoke() {
    close()
    // DETAIL rows copy their own line trimmed, so "  at Foo.bar()" becomes "at Foo.bar()"; other
    // kinds copy entry.message as is.
    clipboard.setText(AnnotatedString(if (item.kind == CanvasItem.Kind.DETAIL) item.line.trim() else entry.message))
  }
}
