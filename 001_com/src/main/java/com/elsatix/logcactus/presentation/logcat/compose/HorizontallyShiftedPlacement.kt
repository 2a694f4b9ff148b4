package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.ui.layout.Placeable

/**
 * Places [placeable] shifted left by [offset] px horizontally (vertically at
 * 0). The offset is read at placement time.
 */
private class HorizontallyShiftedPlacement(
    private val placeable: Placeable,
    private val offset: () -> Int,
) : (Placeable.PlacementScope) -> Unit {
    override fun invoke(scope: Placeable.PlacementScope) = with(scope) {
        placeable.placeRelative(-offset(), 0)
    }
}
