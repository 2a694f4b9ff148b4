/*
 * Binds one suggestion row's index to a pointer-event callback that stores that index as the
 * selected suggestion, the same state the arrow keys move.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent

/** Selects this suggestion row on a pointer event. */
internal class SuggestionHoverAction(
    private val index: Int,
    private val selectedSuggestionIndex: MutableState<Int>,
) : (AwaitPointerEventScope, PointerEvent) -> Unit {

    override fun invoke(
        scope: AwaitPointerEventScope,
        event: PointerEvent,
    ) {
        // Scope and event are ignored, so any pointer event delivered here selects this row.
        selectedSuggestionIndex.value = index
    }
}
