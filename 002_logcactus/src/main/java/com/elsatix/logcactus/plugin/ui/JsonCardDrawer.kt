/*
 * Paints the JSON card behind a detail row by forwarding its colors and text metrics to
 * drawJsonCard.
 */
package com.elsatix.logcactus.plugin.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

/** `drawBehind` block that paints the JSON card behind a detail row. */
internal class JsonCardDrawer(
    private val row: Row,
    private val bar: Color,
    private val palette: Palette,
    private val charW: Float,
    private val lineH: Float,
    private val prefixLen: Int,
) : (DrawScope) -> Unit {
    /**
     * The row must be a Row.Detail, or the cast throws.
     */
    override fun invoke(drawBehind: DrawScope) = drawBehind.drawJsonCard(
        row as Row.Detail,
        bar,
        palette.dark,
        charW,
        lineH,
        prefixLen,
    )
}
