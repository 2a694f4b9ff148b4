package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.material.MaterialTheme
import androidx.compose.material.darkColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

internal val BgHeader = Color(0xFF23262D)
internal val BgSelected = Color(0xFF2A2E35)
internal val FieldStroke = Color(0xFF3B424E)
internal val Accent = Color(0xFF4A78B9)
internal val TextMain = Color(0xFFE6ECF7)
internal val TextMuted = Color(0xFFA4AFBF)
internal val InputTextSize = 12.sp
internal val searchMatchBg = Color(0x66C8A000)
internal val searchCurrentMatchBg = Color(0xCCE07B00)
internal val FILTER_TOKEN_FG = Color(0xFF8FB8F0)
internal val FILTER_TOKEN_BG = Color(0x334A78B9)
internal val FILTER_ERROR_COLOR = Color(0xFFE06C75)

/** The dark theme of the logcat screen. */
@Composable
fun LogcatComposeTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colors = darkColors(
            primary = Accent,
            background = Color(0xFF1E1F22),
            surface = BgHeader,
            onSurface = TextMain,
            onBackground = TextMain,
        ),
        content = content,
    )
}
