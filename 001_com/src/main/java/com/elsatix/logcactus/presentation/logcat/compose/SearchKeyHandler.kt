/*
 * Turns Enter key presses into search steps over the given matches, stepping backward when Shift
 * is held. It returns true only for events it acted on, so other keys pass on to other handlers.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import kotlinx.coroutines.CoroutineScope

// Enter jumps to the next match, Shift+Enter to the previous one.
internal class SearchKeyHandler(
    private val searchMatches: List<SearchMatch>,
    private val ui: ComposeUiBridge,
    private val coroutineScope: CoroutineScope,
    private val searchCurrentMatch: MutableState<Int>,
    private val listState: LazyListState,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only key-down counts, so one press steps once; the Enter key-up also returns false.
        if (event.type != KeyEventType.KeyDown) return false
        // Shift+Enter is tested first because the plain Enter check below would also match it.
        if (event.key == Key.Enter && event.isShiftPressed) {
            searchStep(searchMatches, ui, coroutineScope, searchCurrentMatch, listState, forward = false)
            return true
        }
        if (event.key == Key.Enter) {
            searchStep(searchMatches, ui, coroutineScope, searchCurrentMatch, listState, forward = true)
            return true
        }
        return false
    }
}
