/*
 * Installs tap detection on a rendered log line. Each tap goes to a UrlTapHandler, which reads the
 * layout held in the shared state at tap time, so taps always use the latest layout.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.text.TextLayoutResult
import com.elsatix.logcactus.presentation.logcat.RenderedLine

internal suspend fun PointerInputScope.detectUrlTaps(
    line: RenderedLine,
    textLayout: MutableState<TextLayoutResult?>,
) {
    detectTapGestures(
        onTap = UrlTapHandler(
            line = line,
            textLayout = textLayout,
        ),
    )
}
