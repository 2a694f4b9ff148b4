/*
 * Clears the current search selection; 0 means no match is selected.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.runtime.MutableState

internal suspend fun LogcatComposeResetSearchMatch(searchCurrentMatch: MutableState<Int>) {
    searchCurrentMatch.value = 0
}
