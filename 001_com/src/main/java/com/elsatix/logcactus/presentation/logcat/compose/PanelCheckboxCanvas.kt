package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp

// Check mark drawn as two rounded strokes.
internal val PanelCheckboxCanvas: DrawScope.() -> Unit = {
  val s = 1.8.dp.toPx()
  drawLine(Color.White, Offset(size.width * 0.1f, size.height * 0.55f),
      Offset(size.width * 0.4f, size.height * 0.85f), strokeWidth = s, cap = StrokeCap.Round)
  drawLine(Color.White, Offset(size.width * 0.4f, size.height * 0.85f),
      Offset(size.width * 0.92f, size.height * 0.15f), strokeWidth = s, cap = StrokeCap.Round)
}
