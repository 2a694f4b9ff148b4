/*
 * Builds the right-click menu for one log row as a 260 dp column of entries, with a divider before
 * the search and clear entries. Each entry is passed the `close` callback so that choosing it also
 * dismisses the menu. `menuText` is passed as a function, so the copied or bookmarked text is read
 * when an entry is clicked, not when the menu is drawn.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Divider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.unit.dp

import com.android.tools.idea.logcat.standalone.core.LogEntry
import com.elsatix.logcactus.presentation.logcat.CanvasItem

/**
 * Right-click menu body for a log row, shown inside the row's dropdown menu.
 */
@Composable
internal fun ColumnScope.CanvasMenu(
  item: CanvasItem,
  bookmarked: Boolean,
  expandLabel: String?,        // null hides the expand/collapse entry
  close: () -> Unit,
  state: CanvasViewState,
  ui: ComposeUiBridge,
  menuText: () -> String,      // resolved at click time
  clipboard: ClipboardManager,
  entry: LogEntry,
) {
  MenuColumn(width = 260.dp) {
    MenuEntry("Copy",
      CopySelectionAndClose(close, state, ui, menuText, clipboard),
      shortcut = "Cmd/Ctrl+C")
    MenuEntry("Copy Message Text", onClick = CopyEntryAndClose(close, clipboard, item, entry))
    MenuEntry("Copy Bug Report", onClick = CopyBugReportAndClose(close, ui, clipboard, entry))
    // DETAIL rows get no bookmark entry. Its label shows the current `bookmarked` flag, so it
    // reads "Remove" only when the row is already bookmarked.
    if (item.kind != CanvasItem.Kind.DETAIL) {
      MenuEntry(if (bookmarked) "Remove Bookmark" else "Add Bookmark",
        ToggleBookmarkAndClose(close, ui, entry, menuText))
    }
    // The caller's label is shown as given, so it must already say expand or collapse.
    if (expandLabel != null) {
      MenuEntry(expandLabel, ToggleExpandAndClose(close, ui, item))
    }
    Divider(
      modifier = Modifier.padding(vertical = 4.dp),
      color = Color(0xFF_3B_42_4E),
    )
    // The menu closes before the search runs on the entry's raw message.
    MenuEntry("Search with Google", onClick = {
      close(); ui.searchGoogle(entry.message)
    })
    MenuEntry("Clear Logcat", onClick = {
      close(); ui.clearLogs()
    })
  }
}
