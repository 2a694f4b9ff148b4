package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.ui.unit.dp

// Downward chevron drawn as two rounded strokes.
internal val SelectFieldCanvas: androidx.compose.ui.graphics.drawscope.DrawScope.() -> Unit = {
  val w = 1.6.dp.toPx()
  drawLine(TextMuted, androidx.compose.ui.geometry.Offset(0f, 0f),
      androidx.compose.ui.geometry.Offset(size.width / 2, size.height), strokeWidth = w,
      cap = androidx.compose.ui.graphics.StrokeCap.Round)
  drawLine(TextMuted, androidx.compose.ui.geometry.Offset(size.width / 2, size.height),
      androidx.compose.ui.geometry.Offset(size.width, 0f), strokeWidth = w,
      cap = androidx.compose.ui.graphics.StrokeCap.Round)
}
