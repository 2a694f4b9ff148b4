/*
 * Zero-argument callback that forwards a click to the bridge's requestSaveSession method.
 */
package com.elsatix.logcactus.presentation.logcat.compose

internal class RequestSaveSessionAction(
    private val ui: ComposeUiBridge,
) : () -> Unit {
    override fun invoke() {
        ui.requestSaveSession()
    }
}
