/*
 * Stores each reported content width, in pixels, into shared state, so every reader of that state
 * sees the latest value.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.runtime.MutableState

internal class MaxContentWidthHandler(
    private val maxContentWidthPx: MutableState<Int>,
) : (Int) -> Unit {
    override fun invoke(value: Int) {
        maxContentWidthPx.value = value
    }
}
