/*
 * Zero-argument callback that forwards a click to the bridge's showAppInfo method.
 */
package com.elsatix.logcactus.presentation.logcat.compose

internal class ShowAppInfoAction(
    private val ui: ComposeUiBridge,
) : () -> Unit {
    override fun invoke() {
        ui.showAppInfo()
    }
}
