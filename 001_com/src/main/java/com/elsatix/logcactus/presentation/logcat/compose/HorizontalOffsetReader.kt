/*
 * Returns the shared horizontal pixel offset as it stands at each call.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.runtime.MutableState

internal class HorizontalOffsetReader(
    private val horizontalOffsetPx: MutableState<Int>,
) : () -> Int {
    override fun invoke(): Int =
        horizontalOffsetPx.value
}
