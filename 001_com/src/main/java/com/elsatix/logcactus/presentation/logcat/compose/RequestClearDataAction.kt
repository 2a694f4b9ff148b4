/*
 * Zero-argument action that forwards to the bridge's clear-data request.
 */
package com.elsatix.logcactus.presentation.logcat.compose

internal class RequestClearDataAction(
    private val ui: ComposeUiBridge,
) : () -> Unit {
    override fun invoke() {
        ui.requestClearData()
    }
}
