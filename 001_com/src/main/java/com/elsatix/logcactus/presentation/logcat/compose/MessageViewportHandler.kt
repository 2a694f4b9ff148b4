/*
 * Stores each reported message viewport size, in pixels, into shared state, so every reader of
 * that state sees the latest value.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.runtime.MutableState

internal class MessageViewportHandler(
    private val messageViewportPx: MutableState<Int>,
) : (Int) -> Unit {
    override fun invoke(value: Int) {
        messageViewportPx.value = value
    }
}
