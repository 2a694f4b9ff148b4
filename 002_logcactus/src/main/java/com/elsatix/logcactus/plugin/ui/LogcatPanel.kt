/*
 * Paints the background of JSON detail rows in the log view. cardLeft sets the card's left edge
 * from the text prefix width, and both foldBox and drawJsonCard use it. This keeps the fold
 * control drawn by drawJsonCard on the same box foldBox returns for hit testing. drawJsonCard runs
 * once per row, so size is that row's bounds.
 */
package com.elsatix.logcactus.plugin.ui

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

private val GUTTER = 16.dp

private val PAD = 4.dp

/** Inset of the JSON card, in dp: pulled back into the gutter on the left, kept off the right edge. */
private const val JSON_CARD_PAD = 18
private const val JSON_CARD_RIGHT_MARGIN = 18


/**
 * Example at density 1 with charW 8 and prefixLen 3: 20 + 24 - 18 gives 26 px.
 */
private fun Density.cardLeft(charW: Float, prefixLen: Int): Float =
    (PAD + GUTTER).toPx() + prefixLen * charW - JSON_CARD_PAD.dp.toPx()

/** Fold-control hit/draw box for a foldable Detail row. */
internal fun Density.foldBox(charW: Float, lineH: Float, prefixLen: Int): Rect {
    val s = 9.dp.toPx()
    val cardLeft = cardLeft(charW, prefixLen)
    val x = cardLeft + 6.dp.toPx()
    // Centres the 9dp box vertically in the row, so a lineH of 20 gives y = 5.5.
    val y = (lineH - s) / 2f
    return Rect(x, y, x + s, y + s)
}

/**
 * Draws one row's slice of a JSON card: a translucent base and a level-coloured left bar,
 * clipped to a rounded shape. Only the first and last rows of a block show rounded corners,
 * so contiguous rows merge into one card. The fold control is drawn on foldable rows.
 */
private fun DrawScope.drawJsonCard(
    row: Row.Detail,
    levelColor: Color,
    dark: Boolean,
    charW: Float,
    lineH: Float,
    prefixLen: Int
) {
    val cardLeft = cardLeft(charW, prefixLen)
    val cardRight = size.width - JSON_CARD_RIGHT_MARGIN.dp.toPx()
    // When the row is too narrow, nothing is drawn, not even the fold control.
    if (cardRight <= cardLeft) return

    // Rows that are not the first/last extend the shape past the row edge,
    // so their corners fall outside the clip and stay square.
    val r = 5.dp.toPx()
    val top = if (row.first) 0f else -r
    val bot = if (row.last) size.height else size.height + r
    val shape = Path().apply {
        addRoundRect(RoundRect(cardLeft, top, cardRight, bot, CornerRadius(r)))
    }

    // With no arguments, clipRect clips to the row bounds, which cuts off the -r and +r overhang.
    clipRect {
        clipPath(shape) {
            drawRect(
                color = if (dark) Color(0x0DFFFFFF) else Color(0x0A000000), topLeft = Offset(cardLeft, top),
                size = Size(cardRight - cardLeft, bot - top)
            )
            // The 3dp bar sits inside the same clip, so its outer corners follow the card's
            // rounding.
            drawRect(
                color = levelColor.copy(alpha = 0.85f), topLeft = Offset(cardLeft, top),
                size = Size(3.dp.toPx(), bot - top)
            )
        }
    }

    if (row.foldable) {
        val b = foldBox(charW, lineH, prefixLen)
        val sw = 1.dp.toPx()
        val ctrl = if (dark) Color(0xFF8B94A3) else Color(0xFF6C7280)
        drawRect(color = ctrl, topLeft = b.topLeft, size = b.size, style = Stroke(sw))
        // Insets both strokes from the box border, so the sign never touches the frame.
        val m = 2.5f.dp.toPx()
        drawLine(ctrl, Offset(b.left + m, b.center.y), Offset(b.right - m, b.center.y), sw)
        // The minus sign is always drawn, and this vertical stroke turns it into a plus when the
        // row is collapsed.
        if (row.collapsed) {
            drawLine(ctrl, Offset(b.center.x, b.top + m), Offset(b.center.x, b.bottom - m), sw)
        }
    }
}
