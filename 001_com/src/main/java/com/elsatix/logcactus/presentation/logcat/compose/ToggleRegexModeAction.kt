/*
 * Flips regex search mode on each call by reading and then writing the shared flag, so two calls
 * restore it.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.runtime.MutableState

internal class ToggleRegexModeAction(
    private val searchRegexMode: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        searchRegexMode.value = !searchRegexMode.value
    }
}
