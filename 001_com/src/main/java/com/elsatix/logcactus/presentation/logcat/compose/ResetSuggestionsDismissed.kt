/*
 * Resets the caller's suggestions-dismissed state to false by writing to it directly.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.runtime.MutableState

internal fun resetSuggestionsDismissed(suggestionsDismissed: MutableState<Boolean>) {
    // Compose code that reads this state recomposes after the write.
    suggestionsDismissed.value = false
}
