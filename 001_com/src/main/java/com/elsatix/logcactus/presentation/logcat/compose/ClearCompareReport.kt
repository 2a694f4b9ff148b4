/*
 * Callback object that dismisses the comparison report by setting the bridge's compareReport to
 * null.
 */
package com.elsatix.logcactus.presentation.logcat.compose

internal class ClearCompareReport(private val ui: ComposeUiBridge) : () -> Unit {
    override fun invoke() {
        ui.compareReport = null
    }
}
