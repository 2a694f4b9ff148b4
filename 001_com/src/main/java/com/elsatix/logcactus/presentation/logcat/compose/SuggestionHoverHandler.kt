/*
 * Pointer callback bound to one suggestion's index: whatever event arrives marks that suggestion
 * as the selected one.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent

class SuggestionHoverHandler(
    private val index: Int,
    private val selectedSuggestionIndex: MutableState<Int>,
) : (AwaitPointerEventScope, PointerEvent) -> Unit {
    override operator fun invoke(awaitPointerEventScope: AwaitPointerEventScope, event: PointerEvent) {
        // Neither the scope nor the event is inspected, so any event passed in selects this index.
        selectedSuggestionIndex.value = index
    }
}
