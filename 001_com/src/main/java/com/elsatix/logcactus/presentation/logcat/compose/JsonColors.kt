/*
 * Supplies the four colors the JSON highlighter draws with: object keys, string values, numbers,
 * and true/false/null.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.ui.graphics.Color

/**
 * Color roles for the highlighted-JSON view, in a dark and a light palette.
 */
class JsonColors private constructor(
    val key: Color,
    val string: Color,
    val number: Color,
    val keyword: Color,
) {
    /**
     * Since the constructor is private, these two palettes are the only instances that can exist.
     */
    companion object {
        val DARK = JsonColors(
            key = Color(0xFF9876AA),
            string = Color(0xFF6A8759),
            number = Color(0xFF6897BB),
            keyword = Color(0xFFCC7832),
        )
        val LIGHT = JsonColors(
            key = Color(0xFF871094),
            string = Color(0xFF067D17),
            number = Color(0xFF1750EB),
            keyword = Color(0xFF0033B3),
        )
    }
}
