/*
 * Flips whole-word search on each call by reading and then writing the shared flag, so two calls
 * restore it.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.runtime.MutableState

internal class ToggleWholeWordAction(
    private val searchWholeWord: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        searchWholeWord.value = !searchWholeWord.value
    }
}
