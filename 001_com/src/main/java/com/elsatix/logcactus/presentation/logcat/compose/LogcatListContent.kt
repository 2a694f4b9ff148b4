/*
 * Declares one keyed lazy item per visible row into a LazyListScope. It reads ui.visibleRows once
 * and gives that list both to LogcatItemContent and to itemsIndexed. Each item slot then forwards
 * its index to the single shared LogcatItemContent instance.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import kotlinx.coroutines.CoroutineScope

internal class LogcatListContent(
    private val ui: ComposeUiBridge,
    private val clipboardManager: ClipboardManager,
    private val coroutineScope: CoroutineScope,
    private val searchMatches: List<SearchMatch>,
    private val searchOpen: MutableState<Boolean>,
    private val searchQuery: MutableState<String>,
    private val searchCurrentMatch: MutableState<Int>,
    private val messageViewportPx: MutableState<Int>,
    private val horizontalOffsetPx: MutableState<Int>,
    private val maxContentWidthPx: MutableState<Int>,
) {
    operator fun invoke(lazyColumn: LazyListScope) {
        // Both consumers get this one reference, so every index that itemsIndexed produces matches
        // the list that LogcatItemContent looks it up in.
        val items = ui.visibleRows
        val content =
            LogcatItemContent(
                items = items,
                clipboardManager = clipboardManager,
                ui = ui,
                coroutineScope = coroutineScope,
                searchMatches = searchMatches,
                searchOpen = searchOpen,
                searchQuery = searchQuery,
                searchCurrentMatch = searchCurrentMatch,
                messageViewportPx = messageViewportPx,
                horizontalOffsetPx = horizontalOffsetPx,
                maxContentWidthPx = maxContentWidthPx,
            )
        // Keys come from LineIdSelector, so Compose keeps each row's state tied to its line when
        // rows shift. Compose rejects duplicate keys, so each line must yield a distinct key.
        lazyColumn.itemsIndexed(
            items = items,
            key = LineIdSelector,
        ) { index, _ ->
            content(this, index)
        }
    }
}
