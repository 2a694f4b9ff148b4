/*
 * Builds the outer log view body. It starts the follow-scroll effect on the shared listState, then
 * swaps in a wrapped context menu representation. The lazy column sits inside a
 * SelectionContainer, so text can be selected across rows. Press and release pointer events on the
 * container reach the bridge through BeginSelectionOnPointer and EndSelectionOnPointer. Every
 * constructor argument passes through to LogcatLazyColumn unchanged.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.foundation.LocalContextMenuRepresentation
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.platform.ClipboardManager
import kotlinx.coroutines.CoroutineScope

internal class LogcatSelectionBody(
    private val listState: LazyListState,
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
    /**
     * onPointerEvent is an experimental Compose UI API, so the opt-in is required for this to
     * compile.
     */
    @OptIn(ExperimentalComposeUiApi::class)
    @Composable
    operator fun invoke() {
        FollowScrollEffect(ui, listState)
        // Captured before the provider below overrides it, so the wrapper decorates the
        // surrounding representation rather than itself.
        val menuRepresentation = LocalContextMenuRepresentation.current
        CompositionLocalProvider(
            LocalContextMenuRepresentation provides remember(menuRepresentation) { NoSelectionContextMenuRepresentation(menuRepresentation) },
        ) {
            SelectionContainer(
                modifier =
                    Modifier
                        .onPointerEvent(PointerEventType.Press, onEvent = BeginSelectionOnPointer(ui))
                        .onPointerEvent(PointerEventType.Release, onEvent = EndSelectionOnPointer(ui)),
            ) {
                LogcatLazyColumn(
                    listState = listState,
                    ui = ui,
                    clipboardManager = clipboardManager,
                    coroutineScope = coroutineScope,
                    searchMatches = searchMatches,
                    searchOpen = searchOpen,
                    searchQuery = searchQuery,
                    searchCurrentMatch = searchCurrentMatch,
                    messageViewportPx = messageViewportPx,
                    horizontalOffsetPx = horizontalOffsetPx,
                    maxContentWidthPx = maxContentWidthPx,
                )()
            }
        }
    }
}
