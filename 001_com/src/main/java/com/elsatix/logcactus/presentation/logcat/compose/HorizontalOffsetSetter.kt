package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.runtime.MutableState

internal class HorizontalOffsetSetter(
    private val horizontalOffsetPx: MutableState<Int>,
) {
    operator fun invoke(value: Int) = writeHorizontalOffsetPx(horizontalOffsetPx, value)
}
