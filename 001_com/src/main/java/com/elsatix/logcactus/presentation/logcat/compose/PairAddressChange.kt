/*
 * Stores each edited pair address into the shared pairAddress state as typed, with no trimming or
 * checks.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.runtime.MutableState

internal class PairAddressChange(
    private val pairAddress: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(address: String) { pairAddress.value = address }
}
