/*
 * Keeps the pairing code state to at most six digits of whatever text is entered.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.runtime.MutableState

internal class PairCodeChange(
    private val pairCode: MutableState<String>,
) : (String) -> Unit {
    /**
     * Non-digits are dropped before the cut, so "12 34-567" becomes "1234567" and then "123456".
     */
    override fun invoke(code: String) { pairCode.value = code.filter { it.isDigit() }.take(6) }
}
