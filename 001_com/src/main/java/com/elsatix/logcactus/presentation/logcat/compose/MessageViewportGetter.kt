/*
 * Exposes messageViewportPx as a () -> Int returning its current value.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.runtime.MutableState

internal class MessageViewportGetter(
    private val messageViewportPx: MutableState<Int>,
) : () -> Int {
    override fun invoke(): Int = messageViewportPx.value
}
