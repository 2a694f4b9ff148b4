package com.elsatix.logcactus.presentation.logcat.compose

import com.elsatix.logcactus.presentation.logcat.CanvasItem

/**
 * Text-selection endpoint: a row's item plus a char offset into its text.
 */
internal class SelPoint(val item: CanvasItem, val offset: Int)
