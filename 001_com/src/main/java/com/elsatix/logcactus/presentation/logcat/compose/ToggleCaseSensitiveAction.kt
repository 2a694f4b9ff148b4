/*
 * Flips case-sensitive search on each call by reading and then writing the shared flag, so two
 * calls restore it.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.runtime.MutableState

internal class ToggleCaseSensitiveAction(
    private val searchCaseSensitive: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        searchCaseSensitive.value = !searchCaseSensitive.value
    }
}
