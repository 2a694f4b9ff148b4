package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.foundation.ContextMenuItem
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.elsatix.logcactus.presentation.logcat.RenderedLine
import com.elsatix.logcactus.presentation.logcat.RowFold

/** Right-click menu of a list row; [expandLabel] null hides the expand/collapse entry. */
internal fun rowContextMenuItems(
    line: RenderedLine,
    clipboardManager: ClipboardManager,
    isBookmarked: Boolean,
    expandLabel: String?,
    onToggleBookmark: () -> Unit,
    onToggleExpand: () -> Unit,
    onCopyBugReport: () -> Unit,
    onSearchGoogle: () -> Unit,
    onClear: () -> Unit,
): List<ContextMenuItem> {
    val detail = line.fold?.kind == RowFold.Kind.DETAIL
    val items = ArrayList<ContextMenuItem>()
    items.add(ContextMenuItem("Copy") { clipboardManager.setText(AnnotatedString(line.text.text)) })
    items.add(
        ContextMenuItem("Copy Message Text") {
            clipboardManager.setText(AnnotatedString(if (detail) line.message.trim() else line.entry.message))
        },
    )
    items.add(ContextMenuItem("Copy Bug Report", onCopyBugReport))
    if (!detail) items.add(ContextMenuItem(if (isBookmarked) "Remove Bookmark" else "Add Bookmark", onToggleBookmark))
    if (expandLabel != null) items.add(ContextMenuItem(expandLabel, onToggleExpand))
    items.add(ContextMenuItem("Search with Google", onSearchGoogle))
    items.add(ContextMenuItem("Clear Logcat", onClear))
    return items
}
