/*
 * Steps back to the previous search match, the same step Shift+Enter performs in the key handler.
 * The matches list is fixed when the action is built, so a changed list needs a new action.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

internal class SearchPreviousAction(
    private val searchMatches: List<SearchMatch>,
    private val ui: ComposeUiBridge,
    private val coroutineScope: CoroutineScope,
    private val searchCurrentMatch: MutableState<Int>,
    private val listState: LazyListState,
) : () -> Unit {
    override fun invoke() {
        searchStep(searchMatches, ui, coroutineScope, searchCurrentMatch, listState, forward = false)
    }
}
