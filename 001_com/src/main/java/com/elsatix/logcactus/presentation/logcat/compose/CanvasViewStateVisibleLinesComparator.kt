/*
 * Orders RowRect values by ascending index alone, so rects with equal indices compare as 0.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import kotlin.comparisons.compareValues

internal class CanvasViewStateVisibleLinesComparator : Comparator<RowRect> {

    override fun compare(a: RowRect, b: RowRect): Int =
        compareValues(a.index, b.index)
}
