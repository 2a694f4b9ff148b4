package com.elsatix.logcactus.presentation.logcat

import androidx.compose.ui.graphics.Color

/** On-screen colors of one log line: the message text tint and the level badge's background and
 *  foreground. */
data class LevelColors(val message: Color, val badgeBg: Color, val badgeFg: Color)
