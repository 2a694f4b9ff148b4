package com.elsatix.logcactus.presentation.logcat.compose

import com.elsatix.logcactus.presentation.logcat.CanvasItem

/** A pending right-click menu request: which row, and the click position. */
internal class MenuRequest(val item: CanvasItem, val x: Float, val y: Float)
