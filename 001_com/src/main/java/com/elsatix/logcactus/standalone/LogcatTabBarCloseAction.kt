/*
 * Binds a close callback to one tab, so calling the object with no arguments passes that tab's id
 * to the callback.
 */
package com.elsatix.logcactus.standalone

/** Closes the given tab by passing its id to [onClose]. */
internal class LogcatTabBarCloseAction(
    private val onClose: (String) -> Unit,
    private val tab: LogcatTab,
) : () -> Unit {

    override fun invoke() {
        onClose(tab.id)
    }
}
