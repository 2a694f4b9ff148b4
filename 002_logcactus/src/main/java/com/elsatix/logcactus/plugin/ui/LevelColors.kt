package com.elsatix.logcactus.plugin.ui

import androidx.compose.ui.graphics.Color

/**
 * Colours for one log level. [messageFg] colours the message text; [badgeFg]/[badgeBg] colour the
 * level badge.
 */
class LevelColors(val messageFg: Color, val badgeFg: Color, val badgeBg: Color)
