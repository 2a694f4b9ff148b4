/*
 * Builds the context menu for a log row on demand, passing actions bound to this line to
 * rowContextMenuItems.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.foundation.ContextMenuItem
import androidx.compose.ui.platform.ClipboardManager
import com.elsatix.logcactus.presentation.logcat.RenderedLine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private class RowContextMenuProvider(
    private val line: RenderedLine,
    private val clipboardManager: ClipboardManager,
    private val ui: ComposeUiBridge,
    private val coroutineScope: CoroutineScope
) : () -> List<ContextMenuItem> {

    /**
     * Bookmark state and the expand label are read on each call, so the menu matches the row's
     * current state, while filter queries run on the IO dispatcher inside the supplied scope.
     */
    override fun invoke(): List<ContextMenuItem> = rowContextMenuItems(
        line = line,
        clipboardManager = clipboardManager,
        isBookmarked = ui.isBookmarked(line.entry),
        expandLabel = expandMenuLabel(line, ui.isDetailExpanded(line.entry)),
        onToggleBookmark = bookmarkAction(ui, line),
        onExpand = expandAction(ui, line),
        onCopy = copyAction(ui, line, clipboardManager),
        onFilter = { filter -> coroutineScope.launch(Dispatchers.IO) { queryLogs(filter) } },
        onClear = ui::clearLogs
    )
}
