package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.ui.layout.Placeable

/**
 * Places the measured content shifted left by the current [offset] in pixels.
 */
internal class HorizontalShiftPlacement(
    private val placeable: Placeable,
    private val offset: () -> Int,
) : (Placeable.PlacementScope) -> Unit {
    override fun invoke(layout: Placeable.PlacementScope) { with(layout) { placeable.placeRelative(-offset(), 0) } }
}
