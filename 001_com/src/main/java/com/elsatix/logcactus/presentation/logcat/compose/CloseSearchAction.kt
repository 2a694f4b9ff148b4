/*
 * Sets the shared search-open state to false; calling it again when it is already false changes
 * nothing.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.runtime.MutableState

internal class CloseSearchAction(
    private val searchOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        searchOpen.value = false
    }
}
