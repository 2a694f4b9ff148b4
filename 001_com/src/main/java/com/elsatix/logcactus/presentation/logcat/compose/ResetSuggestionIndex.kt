/*
 * Moves the suggestion selection back to index 0, the first entry.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.runtime.MutableState

internal fun resetSuggestionIndex(selectedSuggestionIndex: MutableState<Int>) {
    selectedSuggestionIndex.value = 0
}
