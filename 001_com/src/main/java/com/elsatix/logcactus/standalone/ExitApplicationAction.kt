/*
 * Wraps exitApplication on a captured ApplicationScope as a no-argument function value.
 */
package com.elsatix.logcactus.standalone

import androidx.compose.ui.window.ApplicationScope

/** Exits the Compose application scope. */
private class ExitApplicationAction(private val receiver: ApplicationScope) : () -> Unit {
    override fun invoke() = receiver.exitApplication()
}
