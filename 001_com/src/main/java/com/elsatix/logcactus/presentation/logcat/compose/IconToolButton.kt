/*
 * Draws a small rounded material button holding an 18dp icon, coloured by two flags: active picks
 * the background, enabled picks the icon tint and whether clicks are accepted.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.unit.dp

@Composable
private fun IconToolButton(
    icon: Painter,
    active: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // active changes only the background and has no effect on clicks.
    val bg = if (active) BgSelected else BgHeader
    val fg = if (enabled) TextMain else TextMuted
    // Only the background colour is overridden; the other button colours come from ButtonDefaults.
    Button(
        onClick = onClick,
        enabled = enabled,
        shape = RoundedCornerShape(6.dp),
        colors = ButtonDefaults.buttonColors(backgroundColor = bg),
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 7.dp),
    ) {
        Icon(
            painter = icon,
            contentDescription = null,
            tint = fg,
            modifier = Modifier.width(18.dp).height(18.dp),
        )
    }
}
