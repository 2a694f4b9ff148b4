package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.runtime.MutableState

internal class MessageViewportGetter(
    private val messageViewportPx: MutableState<Int>,
) {
    operator fun invoke(): Int = readMessageViewportPx(messageViewportPx)
}
