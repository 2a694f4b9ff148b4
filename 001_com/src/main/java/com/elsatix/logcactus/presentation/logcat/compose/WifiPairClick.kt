/*
 * Passes the current pair address and code to ui.wifiPair in that order, reading both when
 * clicked.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.runtime.MutableState

internal class WifiPairClick(
    private val ui: ComposeUiBridge,
    private val pairAddress: MutableState<String>,
    private val pairCode: MutableState<String>,
) : () -> Unit {
    override fun invoke() { ui.wifiPair(pairAddress.value, pairCode.value) }
}
