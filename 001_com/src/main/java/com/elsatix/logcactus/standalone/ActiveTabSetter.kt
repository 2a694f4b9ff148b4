/*
 * Callback object that writes a tab id into the shared active-tab state.
 */
package com.elsatix.logcactus.standalone

import androidx.compose.runtime.MutableState

internal class ActiveTabSetter(private val activeTabIdState: MutableState<String>) : (String) -> Unit {
    override fun invoke(tabId: String) { activeTabIdState.value = tabId }
}
