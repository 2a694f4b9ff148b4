/*
 * Works out the display colors for log rows. Per-level message and badge colors come from the
 * active editor color scheme, with hardcoded dark and light fallbacks. Tags get a stable color
 * from a fixed palette. levelColors reads the theme's darkness, text color and the active scheme
 * outside remember, then caches the scheme lookup keyed on level, darkness and scheme, so the
 * lookup reruns only when one of those changes.
 */
package com.elsatix.logcactus.plugin.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.android.tools.idea.logcat.standalone.core.LogLevel
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.TextAttributesKey
import org.jetbrains.jewel.foundation.theme.JewelTheme

/**
 * Colors for a log level, taken from the global editor color scheme attributes
 * that logcat itself uses (LOGCAT_V2_MESSAGE_* / LOGCAT_V2_LEVEL_*), so the viewer
 * follows whatever scheme is active.
 */
@Composable
fun levelColors(level: LogLevel): LevelColors {
    val dark = JewelTheme.isDark
    val normalFallback = JewelTheme.globalColors.text.normal
    val scheme = EditorColorsManager.getInstance().globalScheme
    return remember(level, dark, scheme) {
        // WARN maps to the "WARNING" attribute suffix, and UNKNOWN reuses the VERBOSE attributes.
        val key = when (level) {
            LogLevel.VERBOSE -> "VERBOSE"
            LogLevel.DEBUG -> "DEBUG"
            LogLevel.INFO -> "INFO"
            LogLevel.WARN -> "WARNING"
            LogLevel.ERROR -> "ERROR"
            LogLevel.ASSERT -> "ASSERT"
            LogLevel.UNKNOWN -> "VERBOSE"
        }
        val messageAttrs = scheme.getAttributes(TextAttributesKey.find("LOGCAT_V2_MESSAGE_$key"))
        val levelAttrs = scheme.getAttributes(TextAttributesKey.find("LOGCAT_V2_LEVEL_$key"))
        val fallback = fallbackColor(level, dark)
        // Message color falls back to the level fallback, then the theme's normal text color.
        // Badge text defaults to white. Badge background uses the fallback at 85% alpha, or gray
        // for VERBOSE and UNKNOWN, which have no fallback.
        LevelColors(
            messageAttrs?.foregroundColor?.toCompose() ?: fallback ?: normalFallback,
            levelAttrs?.foregroundColor?.toCompose() ?: Color.White,
            levelAttrs?.backgroundColor?.toCompose() ?: (fallback ?: Color.Gray).copy(alpha = 0.85f),
        )
    }
}

/**
 * java.awt.Color exposes 0–255 int components, so the Int-based Compose Color constructor is used.
 */
private fun java.awt.Color.toCompose() = Color(red, green, blue, alpha)

/** Fallback when the scheme has no matching LOGCAT_V2_* color. */
private fun fallbackColor(level: LogLevel, dark: Boolean): Color? = when (level) {
    LogLevel.DEBUG -> if (dark) Color(0xFF6C9BD1) else Color(0xFF1B6AC9)
    LogLevel.INFO -> if (dark) Color(0xFF6A9955) else Color(0xFF2E7D32)
    LogLevel.WARN -> if (dark) Color(0xFFE2A93B) else Color(0xFF9B6400)
    LogLevel.ERROR, LogLevel.ASSERT -> if (dark) Color(0xFFFF6B68) else Color(0xFFC7222D)
    else -> null
}

private val TAG_PALETTE_DARK: List<Color> = listOf(
    0xFF6CB6FF, 0xFFC792EA, 0xFFF78C6C, 0xFF89DDFF, 0xFFFFCB6B,
    0xFFA5D6A7, 0xFFEF9A9A, 0xFF80CBC4,
).map { Color(it) }

private val TAG_PALETTE_LIGHT: List<Color> = listOf(
    0xFF1565C0, 0xFF6A1B9A, 0xFFBF360C, 0xFF00695C, 0xFF8D6E00,
    0xFF2E7D32, 0xFFAD1457, 0xFF00838F,
).map { Color(it) }

/** Deterministic per-tag color. */
fun tagColor(tag: String, dark: Boolean): Color {
    val palette = if (dark) TAG_PALETTE_DARK else TAG_PALETTE_LIGHT
    // Masking with Int.MAX_VALUE clears the sign bit, so a negative hashCode still gives an index
    // from 0 to 7 and a tag keeps its slot in both palettes.
    return palette[tag.hashCode().and(Int.MAX_VALUE) % palette.size]
}
