/*
 * Builds a row's context menu items on demand. Each call reads the entry's current bookmark and
 * expanded states from the ComposeUiBridge, then binds every action (bookmark, expand, bug report
 * copy, search, clear) to the same line, bridge and clipboard.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.foundation.ContextMenuItem
import androidx.compose.ui.platform.ClipboardManager
import com.elsatix.logcactus.presentation.logcat.RenderedLine
import kotlinx.coroutines.CoroutineScope

internal class RowContextMenuItemsLambda(
    private val line: RenderedLine,
    private val clipboardManager: ClipboardManager,
    private val ui: ComposeUiBridge,
    private val coroutineScope: CoroutineScope,
) : () -> List<ContextMenuItem> {
    /**
     * The label and the bookmark flag come from live state, so they are recomputed on every
     * invocation rather than stored.
     */
    override fun invoke(): List<ContextMenuItem> =
        rowContextMenuItems(
            line = line,
            clipboardManager = clipboardManager,
            isBookmarked = ui.isBookmarked(line.entry),
            expandLabel = expandMenuLabel(line, ui.isDetailExpanded(line.entry)),
            onToggleBookmark = ToggleBookmarkAction(ui, line),
            onToggleExpand = ToggleExpandedAction(ui, line),
            onCopyBugReport = CopyBugReportAction(ui, line, clipboardManager),
            onSearchGoogle = { ui.searchGoogle(line.entry.message) },
            onClear = ClearLogsAction(ui),
        )
}
