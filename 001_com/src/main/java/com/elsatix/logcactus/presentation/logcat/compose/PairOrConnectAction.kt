package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.runtime.MutableState

import com.elsatix.logcactus.standalone.MdnsService

/**
 * Copies the host:port of the discovered [svc] into the pair address when
 * it is a pairing service, otherwise into the connect address.
 */
private class PairOrConnectAction(
    private val svc: MdnsService,
    private val pairAddress: MutableState<String>,
    private val connectAddress: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        if (svc.pairing) pairAddress.value = svc.hostPort
        else connectAddress.value = svc.hostPort
    }
}
