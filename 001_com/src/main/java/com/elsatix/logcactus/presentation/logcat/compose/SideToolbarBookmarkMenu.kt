/*
 * Builds the bookmark dropdown's entries for navigation, copying a bug report and clearing. Each
 * action first sets bookmarksExpanded to false, which closes the menu, and then does its work.
 * Copy and clear stay disabled while ui.bookmarks is empty.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.foundation.layout.padding
import androidx.compose.material.Divider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp

@Composable
internal fun BookmarkMenu(
  ui: ComposeUiBridge,
  bookmarksExpanded: MutableState<Boolean>,
  onNextBookmark: () -> Unit,
  onPreviousBookmark: () -> Unit,
  bookmarkClipboard: ClipboardManager,
) {
  MenuEntry("Next bookmark", { bookmarksExpanded.value = false; onNextBookmark() }, shortcut = "F2")
  MenuEntry("Previous bookmark", { bookmarksExpanded.value = false; onPreviousBookmark() }, shortcut = "Shift+F2")
  Divider(Modifier.padding(vertical = 4.dp), color = FieldStroke)
  MenuEntry("Copy bug report from bookmarks", {
    bookmarksExpanded.value = false
    // The lambda receives report text from the bridge and puts it on the clipboard.
    ui.copyBugReportFromBookmarks { text -> bookmarkClipboard.setText(AnnotatedString(text)) }
  }, enabled = ui.bookmarks.isNotEmpty())
  // With three bookmarks the label reads "Clear bookmarks (3)".
  MenuEntry("Clear bookmarks (${ui.bookmarks.size})", {
    bookmarksExpanded.value = false; ui.clearBookmarks()
  }, enabled = ui.bookmarks.isNotEmpty())
}
