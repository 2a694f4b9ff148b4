package com.elsatix.logcactus.presentation.logcat.compose

/** True when (x, y) lies inside the canvas viewport. */
internal fun CanvasViewState.contains(x: Float, y: Float): Boolean =
    x >= 0f && y >= 0f && x <= viewportW && y <= viewportH
