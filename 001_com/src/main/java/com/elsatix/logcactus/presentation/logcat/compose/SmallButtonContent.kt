/*
 * Draws a small button's content as one 14 by 14 dp icon in the given tint, with a null content
 * description so the icon counts as decorative.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.unit.dp

internal class SmallButtonContent(
    private val icon: Painter,
    private val tint: Color,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) { Icon(icon, null, Modifier.width(14.dp).height(14.dp), tint) }
}
