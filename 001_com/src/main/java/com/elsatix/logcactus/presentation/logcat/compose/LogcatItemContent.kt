/*
 * Renders one row of the lazy log list: it looks up the line by index and wraps that row's content
 * in a desktop context menu area. The search states and width states pass through unchanged to
 * LogcatLineContent. RowContextMenuItemsLambda gets the same line, together with the clipboard,
 * bridge and coroutine scope, so the menu and the row always refer to one line.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.foundation.ContextMenuArea
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import com.elsatix.logcactus.presentation.logcat.RenderedLine
import kotlinx.coroutines.CoroutineScope

internal class LogcatItemContent(
    private val items: List<RenderedLine>,
    private val clipboardManager: ClipboardManager,
    private val ui: ComposeUiBridge,
    private val coroutineScope: CoroutineScope,
    private val searchMatches: List<SearchMatch>,
    private val searchOpen: MutableState<Boolean>,
    private val searchQuery: MutableState<String>,
    private val searchCurrentMatch: MutableState<Int>,
    private val messageViewportPx: MutableState<Int>,
    private val horizontalOffsetPx: MutableState<Int>,
    private val maxContentWidthPx: MutableState<Int>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie inside items. LogcatListContent keeps this true by passing in the
        // very list it enumerates with itemsIndexed.
        val line = items[index]
        // ContextMenuArea shows the entries built by RowContextMenuItemsLambda on a secondary
        // click anywhere inside the row content.
        ContextMenuArea(
            items = RowContextMenuItemsLambda(line, clipboardManager, ui, coroutineScope),
            content = {
                LogcatLineContent(
                    ui = ui,
                    line = line,
                    index = index,
                    searchMatches = searchMatches,
                    searchOpen = searchOpen,
                    searchQuery = searchQuery,
                    searchCurrentMatch = searchCurrentMatch,
                    messageViewportPx = messageViewportPx,
                    horizontalOffsetPx = horizontalOffsetPx,
                    maxContentWidthPx = maxContentWidthPx,
                )()
            },
        )
    }
}
