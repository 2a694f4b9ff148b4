/*
 * Each call sets the shared historyExpanded state to true, so anything reading it sees the history
 * as open.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.runtime.MutableState

class ShowHistoryAction(
    private val historyExpanded: MutableState<Boolean>,
) : () -> Unit {
    override operator fun invoke() {
        historyExpanded.value = true
    }
}
