package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.runtime.MutableState

// Applies a horizontal drag delta to the offset, clamped to the scrollable width, and reports the consumed amount.
internal class HorizontalScrollHandler(
    private val maxContentWidthPx: MutableState<Int>,
    private val messageViewportPx: MutableState<Int>,
    private val horizontalOffsetPx: MutableState<Int>,
) : (Float) -> Float {
    override fun invoke(delta: Float): Float {
        val contentWidth = maxContentWidthPx.value
        val viewportWidth = messageViewportPx.value
        val maxOffset = (contentWidth - viewportWidth).coerceAtLeast(0)
        val currentOffset = horizontalOffsetPx.value
        val newOffset = (currentOffset + delta.toInt()).coerceIn(0, maxOffset)
        val consumed = newOffset - currentOffset
        horizontalOffsetPx.value = newOffset
        return consumed.toFloat()
    }
}
