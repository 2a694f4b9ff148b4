/*
 * A size callback that raises a shared width state whenever a larger width is measured.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntSize

// Keeps the widest width measured so far.
private class MaxContentWidthUpdater(
    private val maxContentWidthPx: MutableState<Int>
) : (IntSize) -> Unit {

    override fun invoke(size: IntSize) {
        // The width only grows: sizes of 300 and then 200 leave 300 stored.
        if (size.width > maxContentWidthPx.value) {
            maxContentWidthPx.value = size.width
        }
    }
}
