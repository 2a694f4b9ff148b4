// Stand-in for Jewel's JewelTheme: one light theme, the colours and editor font the plugin reads.
package org.jetbrains.jewel.foundation.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp

class TextColors(val normal: Color, val info: Color, val error: Color)

class OutlineColors(val focused: Color)

class GlobalColors(val text: TextColors, val outlines: OutlineColors)

object JewelTheme {
    /**
     * Always light here, whereas Jewel's value follows the current IDE theme.
     */
    val isDark = false
    val editorTextStyle = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 13.sp, color = Color(0xFF1E1F22))
    val globalColors = GlobalColors(
        TextColors(normal = Color(0xFF1E1F22), info = Color(0xFF818594), error = Color(0xFFC7222D)),
        OutlineColors(focused = Color(0xFF3574F0)),
    )
}
