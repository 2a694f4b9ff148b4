/*
 * Focus callback that applies filters with true when the filter field loses focus, keeping the
 * focus flag in shared state.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

internal class FilterFieldFocusListener(
    private val ui: ComposeUiBridge,
    private val filterFieldFocused: MutableState<Boolean>
) : (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        // Only a focused-to-unfocused change triggers filtering.
        if (filterFieldFocused.value && !focusState.isFocused) {
            ui.applyFilters(true)
        }
        // Stored after the check, so the next call compares against this one.
        filterFieldFocused.value = focusState.isFocused
    }
}
