/*
 * Builds the context menu for one canvas log entry: copy actions, bookmark and expand toggles,
 * then search and clear actions after a divider. Every action calls close() first, then works
 * through the clipboard or the ComposeUiBridge.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.foundation.layout.padding
import androidx.compose.material.Divider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp

import com.android.tools.idea.logcat.standalone.core.LogEntry
import com.elsatix.logcactus.presentation.logcat.CanvasItem

@Composable
private fun LogEntryMenuItems(
    item: CanvasItem,
    bookmarked: Boolean,
    expandLabel: String?,
    close: () -> Unit,
    state: CanvasViewState,
    ui: ComposeUiBridge,
    text: () -> String,
    clipboard: ClipboardManager,
    entry: LogEntry
) {
    MenuEntry("Copy", {
        close()
        // A current selection takes priority over the entry's own text from text().
        val s = if (state.hasSelection()) state.selectedText(ui.canvasItems, ui) else text()
        clipboard.setText(AnnotatedString(s))
    }, shortcut = "Cmd/Ctrl+C")

    MenuEntry("Copy Message Text", {
        close()
        // DETAIL rows copy their own trimmed line, and other rows copy the entry's message.
        clipboard.setText(AnnotatedString(if (item.kind == CanvasItem.Kind.DETAIL) item.line.trim() else entry.message))
    })

    MenuEntry("Copy Bug Report", {
        close()
        ui.copyBugReport { clipboard.setText(AnnotatedString(it)) }
    })

    // DETAIL rows get no bookmark item, and the label follows the bookmarked flag.
    if (item.kind != CanvasItem.Kind.DETAIL) {
        MenuEntry(if (bookmarked) "Remove Bookmark" else "Add Bookmark", {
            close()
            ui.toggleBookmarkEntry(entry, text())
        })
    }

    // A null expandLabel hides the expand item, and otherwise it names the action.
    if (expandLabel != null) {
        MenuEntry(expandLabel, {
            close()
            ui.toggleCanvasExpanded(item)
        })
    }

    Divider(Modifier.padding(vertical = 4.dp), FieldStroke)

    MenuEntry("Search with Google", {
        close()
        ui.searchGoogle(entry.message)
    })
    MenuEntry("Clear Logcat", {
        close()
        ui.clearLogs()
    })
}
