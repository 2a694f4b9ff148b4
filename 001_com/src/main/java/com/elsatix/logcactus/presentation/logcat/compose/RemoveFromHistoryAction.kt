/*
 * Captures one history entry so a later call removes it through the bridge.
 */
package com.elsatix.logcactus.presentation.logcat.compose

class RemoveFromHistoryAction(
    private val ui: ComposeUiBridge,
    private val item: String,
) : () -> Unit {
    override operator fun invoke() {
        ui.removeFromHistory(item)
    }
}
