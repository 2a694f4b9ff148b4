/*
 * Exposes maxContentWidthPx as a () -> Int returning its current value.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.runtime.MutableState

internal class MaxContentWidthGetter(
    private val maxContentWidthPx: MutableState<Int>,
) : () -> Int {
    override fun invoke(): Int = maxContentWidthPx.value
}
