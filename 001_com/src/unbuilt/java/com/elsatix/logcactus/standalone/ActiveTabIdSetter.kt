/*
 * Binds the active tab id state once so callers can pass setActiveTabId as a one-argument
 * function.
 */
package com.elsatix.logcactus.standalone

import androidx.compose.runtime.MutableState

/** Sets the active tab id. */
private class ActiveTabIdSetter(private val activeTabIdState: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) = setActiveTabId(activeTabIdState, value)
}
