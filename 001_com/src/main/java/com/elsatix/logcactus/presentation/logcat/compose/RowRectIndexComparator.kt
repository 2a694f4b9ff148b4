/*
 * Orders RowRect values by ascending index, using natural value comparison.
 */
package com.elsatix.logcactus.presentation.logcat.compose

private class RowRectIndexComparator : Comparator<RowRect> {
        override fun compare(a: RowRect, b: RowRect): Int = compareValues(a.index, b.index)
    }
