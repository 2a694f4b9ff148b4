/*
 * A size callback that copies each measured width into shared state, so the stored value can also
 * shrink.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntSize

private class MessageViewportWidthUpdater(
    private val messageViewportPx: MutableState<Int>
) : (IntSize) -> Unit {

    override fun invoke(size: IntSize) {
        messageViewportPx.value = size.width
    }
}
