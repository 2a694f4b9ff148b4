/*
 * Wraps the popup-dismiss flag in a callback; invoking it only ever sets that flag to true.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.runtime.MutableState

/** Hides the suggestion popup. */
internal class DismissSuggestionsAction(
    private val suggestionsDismissed: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        suggestionsDismissed.value = true
    }
}
