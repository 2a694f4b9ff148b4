package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.runtime.MutableState

// Applies a horizontal drag delta to the offset, clamped to the scrollable width, and reports the consumed amount.
internal class HorizontalScrollHandler(
    private val maxContentWidthPxDelegate: MutableState<Int>,
    private val messageViewportPxDelegate: MutableState<Int>,
    private val horizontalOffsetPxDelegate: MutableState<Int>,
) : (Float) -> Float {
    override fun invoke(delta: Float): Float {
        val contentWidth = maxContentWidthPxDelegate.value
        val viewportWidth = messageViewportPxDelegate.value
        val maxOffset = (contentWidth - viewportWidth).coerceAtLeast(0)
        val currentOffset = horizontalOffsetPxDelegate.value
        val newOffset = (currentOffset + delta.toInt()).coerceIn(0, maxOffset)
        val consumed = newOffset - currentOffset
        horizontalOffsetPxDelegate.value = newOffset
        return consumed.toFloat()
    }
}
