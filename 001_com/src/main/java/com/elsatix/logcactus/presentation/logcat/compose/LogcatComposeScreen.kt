/*
 * Owns the state shared across one logcat screen and hands it to its parts. The search state is
 * written by the search bar and read by the list body. Three pixel values — horizontal offset,
 * widest content and message viewport — are written by the log content and read by the scroll
 * handler and the scrollbar. Keys go to one preview handler on the root column, and focus is
 * returned to that column whenever search closes.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.foundation.HorizontalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.rememberScrollableState
import androidx.compose.foundation.gestures.scrollable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalClipboardManager

/**
 * The logcat screen of one tab: the filter bar and the search bar above the log (canvas or list)
 * with the side toolbar beside it, the notice bar below, and the screen's dialogs.
 */
@Composable
fun LogcatComposeScreen(ui: ComposeUiBridge) {
    // The search state lives here because both the search bar and the list body read it.
    val searchOpen = remember { mutableStateOf(false) }
    val searchQuery = remember { mutableStateOf("") }
    val searchCurrentMatch = remember { mutableStateOf(0) }
    val searchMatches = remember { mutableStateOf(emptyList<SearchMatch>()) }
    val helpOpen = remember { mutableStateOf(false) }
    // The offset is clamped against the content width minus the viewport width by the clamp
    // remembered below.
    val horizontalOffsetPx = remember { mutableStateOf(0) }
    val maxContentWidthPx = remember { mutableStateOf(0) }
    val messageViewportPx = remember { mutableStateOf(0) }
    val listState = rememberLazyListState()
    val coroutineScope = rememberCoroutineScope()
    val clipboardManager = LocalClipboardManager.current
    val searchFieldFocusRequester = remember { FocusRequester() }
    val rootFocusRequester = remember { FocusRequester() }
    // The handler is attached as a preview handler on the root column, so it sees keys before any
    // focused child does.
    val onKeyEvent = rememberOnKeyEvent(ui, searchOpen, searchFieldFocusRequester, listState, coroutineScope, clipboardManager)

    rememberHorizontalOffsetClamp(horizontalOffsetPx, maxContentWidthPx, messageViewportPx)
    // Keyed on Unit, so it runs once when the screen enters composition.
    LaunchedEffect(Unit) { LogcatComposeWidthReset(ui, maxContentWidthPx) }
    // Turning line wrapping on or off resets the horizontal offset.
    LaunchedEffect(ui.wrapLines) { LogcatComposeResetHorizontalOffset(horizontalOffsetPx) }
    // The search field leaves the tree when search closes. Focusing the root keeps focus inside
    // this column so its key handler still gets keys. This also runs on first composition, because
    // searchOpen starts false.
    LaunchedEffect(searchOpen.value) { if (!searchOpen.value) runCatching { rootFocusRequester.requestFocus() } }

    // focusRequester is placed before focusable, so it attaches to this column's focus target.
    Column(
        Modifier.fillMaxSize()
            .background(Color(0xFF1E1F22))
            .onPreviewKeyEvent(onKeyEvent)
            .focusRequester(rootFocusRequester)
            .focusable(),
    ) {
        LogcatFilterBar(ui)
        LogcatSearchBar(ui, searchOpen, searchQuery, searchCurrentMatch, searchMatches, listState, searchFieldFocusRequester)
        Row(Modifier.weight(1f).fillMaxWidth()) {
            LogcatSideToolbar(ui, listState, helpOpen)
            // Horizontal wheel and drag deltas go through HorizontalScrollHandler, which works
            // from the shared width and offset states.
            Box(
                Modifier.weight(1f).fillMaxSize().scrollable(
                    rememberScrollableState(HorizontalScrollHandler(maxContentWidthPx, messageViewportPx, horizontalOffsetPx)),
                    Orientation.Horizontal,
                    reverseDirection = true,
                ),
            ) {
                if (ui.canvasMode) {
                    LogCanvasList(
                        ui,
                        HorizontalOffsetProvider(horizontalOffsetPx),
                        MaxContentWidthHandler(maxContentWidthPx),
                        MessageViewportHandler(messageViewportPx),
                    )
                } else {
                    // searchMatches.value is read here, so the list body recomposes whenever the
                    // search bar publishes new matches.
                    LogcatSelectionBody(
                        listState, ui, clipboardManager, coroutineScope, searchMatches.value, searchOpen, searchQuery,
                        searchCurrentMatch, messageViewportPx, horizontalOffsetPx, maxContentWidthPx,
                    )()
                }
                // The scrollbar appears only when lines are not wrapped. It reads and writes the
                // same offset state as the scroll handler.
                if (!ui.wrapLines) {
                    HorizontalScrollbar(
                        StableHorizontalScrollbarAdapter(
                            HorizontalOffsetProvider(horizontalOffsetPx),
                            HorizontalOffsetSetter(horizontalOffsetPx),
                            MaxContentWidthGetter(maxContentWidthPx),
                            MessageViewportGetter(messageViewportPx),
                        ),
                        Modifier.align(Alignment.BottomCenter).fillMaxWidth(),
                    )
                }
            }
        }
        LogcatNoticeBar(ui)
    }
    // The dialogs are placed outside the column, so they do not take part in its layout.
    LogcatDialogs(ui, helpOpen)
    RequestRootFocus(rootFocusRequester)
}
