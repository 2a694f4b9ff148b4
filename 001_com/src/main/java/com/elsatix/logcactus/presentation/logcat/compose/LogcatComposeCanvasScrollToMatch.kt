/*
 * Jumps the canvas to the first match when matches exist but none is selected yet.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.runtime.MutableState

internal suspend fun LogcatComposeCanvasScrollToMatch(
    searchMatches: List<SearchMatch>,
    ui: ComposeUiBridge,
    searchCurrentMatch: MutableState<Int>
) {
    // A value of 0 marks no selected match; numbering starts at 1.
    if (searchMatches.isNotEmpty() && searchCurrentMatch.value == 0) {
        searchCurrentMatch.value = 1
        ui.scrollCanvasToItem(searchMatches.first().rowIndex)
    }
}
