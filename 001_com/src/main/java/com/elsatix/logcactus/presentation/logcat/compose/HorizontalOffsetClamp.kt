/*
 * Clamps the shared offset state in a launched effect that reruns only when one of the two widths
 * changes.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState

/** Удерживает горизонтальное смещение в пределах ширины содержимого за вычетом области сообщения. */
@Composable
internal fun rememberHorizontalOffsetClamp(
    horizontalOffsetPx: MutableState<Int>,
    maxContentWidthPx: MutableState<Int>,
    messageViewportPx: MutableState<Int>,
) {
    LaunchedEffect(
        maxContentWidthPx.value,
        messageViewportPx.value,
    ) {
        // E.g. content 1200 and viewport 800 allow 0..400, so 500 becomes 400; a viewport wider
        // than content allows only 0.
        horizontalOffsetPx.value = horizontalOffsetPx.value.coerceIn(
            minimumValue = 0,
            maximumValue = (maxContentWidthPx.value - messageViewportPx.value).coerceAtLeast(0),
        )
    }
}
