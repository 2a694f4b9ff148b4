/*
 * Groups the colors used to render logs, and the dark flag also picks the JSON color set once,
 * when the palette is built.
 */
package com.elsatix.logcactus.plugin.ui

import androidx.compose.ui.graphics.Color

import com.android.tools.idea.logcat.standalone.core.LogLevel
import com.elsatix.logcactus.presentation.logcat.compose.JsonColors

class Palette(
    val levels: Map<LogLevel, LevelColors>,
    val dim: Color,
    val dark: Boolean,
    val accent: Color
) {
    val json: JsonColors = if (dark) JsonColors.DARK else JsonColors.LIGHT
}
