/*
 * A text layout callback that ignores every layout it is given.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.ui.text.TextLayoutResult

internal object NoOpTextLayoutCallback : (TextLayoutResult) -> Unit {
    override fun invoke(layout: TextLayoutResult) = Unit
}
