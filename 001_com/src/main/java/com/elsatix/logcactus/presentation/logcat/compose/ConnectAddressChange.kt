/*
 * Writes each text the connect-address field receives into the shared connectAddress state,
 * unchanged.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.runtime.MutableState

internal class ConnectAddressChange(
    private val connectAddress: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) { connectAddress.value = it }
}
