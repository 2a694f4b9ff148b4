/*
 * Bumps the shared tick counter by one on each call, signalling a change to its readers.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.runtime.MutableState

internal class LogCanvasTickIncrement(
    private val tickState: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        tickState.value++
    }
}
