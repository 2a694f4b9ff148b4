/*
 * Exposes clearing the bridge's logs as a no-argument callback.
 */
package com.elsatix.logcactus.presentation.logcat.compose

class ClearLogsAction(
    private val ui: ComposeUiBridge,
) : () -> Unit {
    override operator fun invoke() {
        ui.clearLogs()
    }
}
