/*
 * A callback that accepts a text layout result and discards it.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.ui.text.TextLayoutResult

private object IgnoreTextLayout : (TextLayoutResult) -> Unit {

    override fun invoke(layout: TextLayoutResult) = Unit
}
