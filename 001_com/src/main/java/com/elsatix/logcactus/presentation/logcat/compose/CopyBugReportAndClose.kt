/*
 * Menu action that closes the menu first, then asks the bridge for a bug report around this entry.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.ui.platform.ClipboardManager

import com.android.tools.idea.logcat.standalone.core.LogEntry

internal class CopyBugReportAndClose(private val close: () -> Unit, private val ui: ComposeUiBridge, private val clipboard: ClipboardManager, private val entry: LogEntry) : () -> Unit {
  /**
   * Each text that copyBugReportAround passes to the callback goes to the clipboard.
   */
  override fun invoke() { close(); ui.copyBugReportAround(entry) { ClipboardSetter(clipboard)(it) } }
}
