/*
 * Callback object that exits the Compose application from the captured ApplicationScope.
 */
package com.elsatix.logcactus.standalone

import androidx.compose.ui.window.ApplicationScope

internal class ExitApplicationRef(private val receiver: ApplicationScope) : () -> Unit {
    override fun invoke() { with (receiver) { exitApplication() } }
}
