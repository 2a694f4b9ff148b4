package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Constraints

/** Lets the content take its full width and shows it shifted left by [offset] px, clipped to this box. */
internal fun Modifier.horizontallyShifted(offset: () -> Int): Modifier =
    clipToBounds().layout { measurable, constraints ->
        val placeable = measurable.measure(constraints.copy(maxWidth = Constraints.Infinity))
        layout(constraints.maxWidth, placeable.height, placementBlock = HorizontalShiftPlacement(placeable, offset))
    }
