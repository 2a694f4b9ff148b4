/*
 * Menu action that closes the menu, then toggles this entry's bookmark using text read at click
 * time.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import com.android.tools.idea.logcat.standalone.core.LogEntry

internal class ToggleBookmarkAndClose(private val close: () -> Unit, private val ui: ComposeUiBridge, private val entry: LogEntry, private val text: () -> String) : () -> Unit {
  override fun invoke() { close(); ui.toggleBookmarkEntry(entry, text()) }
}
