/*
 * Resets the shared horizontal offset state to 0 pixels.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.runtime.MutableState

internal suspend fun LogcatComposeResetHorizontalOffset(
    horizontalOffsetPx: MutableState<Int>
) {
    horizontalOffsetPx.value = 0
}
