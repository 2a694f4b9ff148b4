/*
 * Renders ui.visibleRows as a lazy list in which each row offers a Copy context menu and sits
 * inside a horizontal scroll that all rows share. Copying writes the line's displayMessage to the
 * clipboard, marks the line through ui.setCopiedLine, and clears that mark one second later. The
 * scroll offset, viewport width and content width come from the passed MutableState holders, so
 * every row reads the same horizontal position. The search state is forwarded to each row
 * unchanged.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.foundation.ContextMenuArea
import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.seconds

/**
 * List of the visible log lines, each with a context menu for copying it.
 */
@Composable
internal fun LogcatLazyColumnContent(
    listState: LazyListState,
    ui: ComposeUiBridge,
    clipboardManager: ClipboardManager,
    coroutineScope: CoroutineScope,
    searchMatches: List<SearchMatch>,
    searchOpenDelegate: MutableState<Boolean>,
    searchQueryDelegate: MutableState<String>,
    searchCurrentMatchDelegate: MutableState<Int>,
    messageViewportPxDelegate: MutableState<Int>,
    horizontalOffsetPxDelegate: MutableState<Int>,
    maxContentWidthPxDelegate: MutableState<Int>
) {
    // The list uses the caller's listState, so the scroll position is held outside this
    // composable.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState
    ) {
        // Rows are keyed by line.id, so each row keeps its state with its line when rows are added
        // or removed. Ids must be unique among the visible rows, or LazyColumn throws.
        itemsIndexed(ui.visibleRows, key = { _, line -> line.id }) { index, line ->
            ContextMenuArea(
                items = {
                    listOf(
                        ContextMenuItem("Copy") {
                            clipboardManager.setText(AnnotatedString(line.displayMessage))
                            ui.setCopiedLine(line)
                            // The reset runs in the caller's scope, so it is not tied to this
                            // item's composition.
                            coroutineScope.launch {
                                delay(1.seconds)
                                ui.setCopiedLine(null)
                            }
                        }
                    )
                }
            ) {
                // availableWidthPx stays null until the viewport measures above zero. For example,
                // 0 gives null and 480 gives 480.
                ListItem(
                    headlineContent = {
                        ConstrainedHorizontalScroll(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalOffsetPx = horizontalOffsetPxDelegate.value,
                            availableWidthPx = messageViewportPxDelegate.value.takeIf { it > 0 },
                            contentWidthPx = maxContentWidthPxDelegate.value,
                            hasVisibleRows = ui.hasVisibleRows,
                            copiedLine = ui.copiedLine
                        ) {
                            // copied is true only for the row whose id matches ui.copiedLine, so
                            // at most one row shows as copied. index is the row's position in
                            // visibleRows.
                            LogcatLineRow(
                                line = line,
                                index = index,
                                searchMatches = searchMatches,
                                searchOpen = searchOpenDelegate.value,
                                searchQuery = searchQueryDelegate.value,
                                searchCurrentMatch = searchCurrentMatchDelegate.value,
                                copied = ui.copiedLine?.id == line.id
                            )
                        }
                    }
                )
            }
        }
    }
}
