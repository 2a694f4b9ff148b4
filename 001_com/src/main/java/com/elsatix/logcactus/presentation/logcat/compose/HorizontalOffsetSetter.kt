/*
 * Wraps horizontalOffsetPx as an (Int) -> Unit that overwrites its value on each call.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.runtime.MutableState

internal class HorizontalOffsetSetter(
    private val horizontalOffsetPx: MutableState<Int>,
) : (Int) -> Unit {
    override fun invoke(value: Int) {
        horizontalOffsetPx.value = value
    }
}
