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
      ::CopyAction.invoke(close, state, ui, menuText, clipboard),
      shortcut = "Cmd/Ctrl+C")
    MenuEntry("Copy Message Text", action = ::CopyMessageTextAction.invoke(close, clipboard, item, entry))
    MenuEntry("Copy Bug Report", action = ::CopyBugReportAction.invoke(close, ui, clipboard))
    if (item.kind != CanvasItem.Kind.DETAIL) {
      MenuEntry(if (bookmarked) "Remove Bookmark" else "Add Bookmark",
        ::BookmarkAction.invoke(close, ui, entry, menuText))
    }
    if (expandLabel != null) {
      MenuEntry(expandLabel, ::ExpandAction.invoke(close, ui, item))
    }
    Divider(
      modifier = Modifier.padding(vertical = 4.dp),
      color = Color(0xFF_3B_42_4E),
    )
    MenuEntry("Search with Google", action = {
      close(); ui.searchGoogle(entry.message)
    })
    MenuEntry("Clear Logcat", action = {
      close(); ui.clearLogs()
    })
  }
}
