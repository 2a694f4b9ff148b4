/*
 * Builds the screen's key handler: key-down shortcuts toggle or focus search, step through
 * bookmarks and copy a bug report, and it returns true only for events it consumed.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.ClipboardManager
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun rememberOnKeyEvent(
    ui: ComposeUiBridge,
    searchOpen: MutableState<Boolean>,
    searchFieldFocusRequester: FocusRequester,
    listState: LazyListState,
    coroutineScope: CoroutineScope,
    clipboardManager: ClipboardManager,
): (KeyEvent) -> Boolean {
    // Rebuilt only when one of these keys changes; searchOpen is read through value at each event.
    return remember(ui, listState, coroutineScope, searchFieldFocusRequester, clipboardManager) {
        { event: KeyEvent ->
            if (event.type != KeyEventType.KeyDown) {
                false
            } else {
                // Order matters: Ctrl+Shift+F matches the search branch first, never the
                // Ctrl+Shift branch below.
                when {
                    (event.isMetaPressed || event.isCtrlPressed) && event.key == Key.F -> {
                        if (searchOpen.value) {
                            // Exceptions from requestFocus are dropped; the key is still consumed.
                            runCatching { searchFieldFocusRequester.requestFocus() }
                        } else {
                            // When closed, the press only opens search; focus is requested here
                            // only once search is already open.
                            searchOpen.value = true
                        }
                        true
                    }
                    // Escape is consumed only while search is open.
                    event.key == Key.Escape && searchOpen.value -> {
                        searchOpen.value = false
                        true
                    }
                    event.key == Key.F2 -> {
                        // Shift+F2 goes backward, F2 forward; other modifiers are ignored.
                        val forward = !event.isShiftPressed
                        goToBookmark(ui, listState, coroutineScope, forward)
                        true
                    }
                    (event.isMetaPressed || event.isCtrlPressed) && event.isShiftPressed -> {
                        // Any other key with Ctrl/Meta+Shift returns false.
                        if (event.key == Key.C) {
                            ui.copyBugReportToClipboard(clipboardManager)
                            true
                        } else {
                            false
                        }
                    }
                    else -> false
                }
            }
        }
    }
}
