/*
 * Stores each text layout under its item index in a shared map, and a newer layout replaces an
 * older one.
 */
package com.elsatix.logcactus.plugin.ui

import androidx.compose.ui.text.TextLayoutResult

internal class LayoutRecorder(
    private val layouts: HashMap<Int, TextLayoutResult>,
    private val index: Int,
) : Function1<TextLayoutResult, Unit> {
    override fun invoke(layoutResult: TextLayoutResult) {
        layouts[index] = layoutResult
    }
}
