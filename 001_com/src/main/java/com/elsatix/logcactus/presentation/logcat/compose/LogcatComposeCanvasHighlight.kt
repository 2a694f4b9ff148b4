/*
 * Publishes the canvas search highlight to the UI bridge: a per-row match map plus the current
 * match while search is open and has matches, otherwise null to clear it.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.runtime.MutableState

internal suspend fun LogcatComposeCanvasHighlight(
    ui: ComposeUiBridge,
    searchMatches: List<SearchMatch>,
    currentCanvasMatch: SearchMatch?,
    searchOpen: MutableState<Boolean>
) {
    ui.canvasSearchHighlight =
        if (searchOpen.value && searchMatches.isNotEmpty()) {
            // Matches grouped by the row they occur in
            ComposeUiBridge.CanvasHighlight(
                searchMatches.groupBy { it.rowIndex },
                currentCanvasMatch
            )
        } else {
            null
        }
}
