/*
 * Draws a small filter icon whose click opens the history list by setting the shared expanded flag
 * to true.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

@Composable
internal fun HistoryToggleIcon(ui: ComposeUiBridge, historyExpanded: MutableState<Boolean>) {
    // The icon is loaded by a resource path string.
    val iconPainter = painterResource("logcactus/icons/toolbar/filter.svg")
    // A null description marks the icon as decorative. Clicks are disabled when both query history
    // and favorites are empty, so nothing opens empty. This icon never sets the flag back to
    // false.
    Icon(
        painter = iconPainter,
        contentDescription = null,
        modifier = Modifier
            .width(13.dp)
            .height(13.dp)
            .clickable(enabled = ui.queryHistory.isNotEmpty() || ui.favoriteQueries.isNotEmpty()) { historyExpanded.value = true },
        tint = TextMuted
    )
}
