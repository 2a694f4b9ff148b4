/*
 * Copies the discovered service's hostPort into one of two address states, choosing by whether the
 * service reports pairing.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.runtime.MutableState
import com.elsatix.logcactus.standalone.MdnsService

internal class MdnsHostPortClick(
    private val svc: MdnsService,
    private val pairAddress: MutableState<String>,
    private val connectAddress: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Each click changes only one state, and the other keeps its text.
        if (svc.pairing) pairAddress.value = svc.hostPort else connectAddress.value = svc.hostPort
    }
}
