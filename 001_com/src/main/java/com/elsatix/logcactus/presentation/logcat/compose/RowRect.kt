package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.ui.text.TextLayoutResult

import com.elsatix.logcactus.presentation.logcat.CanvasItem

/** Per-row metadata: the row's index, item, vertical extent and its painted
 *  [TextLayoutResult]. */
internal class RowRect(
  val index: Int,
  val item: CanvasItem,
  val top: Float,
  val height: Float,
  val layout: TextLayoutResult,
)
