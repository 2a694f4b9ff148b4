package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.runtime.MutableState

internal class HorizontalOffsetGetter(
    private val horizontalOffsetPx: MutableState<Int>,
) {
    operator fun invoke(): Int = readHorizontalOffsetPx(horizontalOffsetPx)
}
