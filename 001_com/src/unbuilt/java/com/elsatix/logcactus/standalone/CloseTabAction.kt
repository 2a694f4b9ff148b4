/*
 * Captures the same shared tab state as AddTabAction so closing a tab becomes a function of the
 * tab id alone.
 */
package com.elsatix.logcactus.standalone

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.android.tools.idea.logcat.standalone.core.PreferencesStore

/** Closes the tab with the given id. */
private class CloseTabAction(
    private val tabs: SnapshotStateList<LogcatTab>, private val providers: HashMap<String, SimpleDeviceProvider>, private val deviceProvider: SimpleDeviceProvider,
    private val deviceCatalog: DeviceCatalog, private val viewSettingsStore: ViewSettingsStore, private val preferencesStore: PreferencesStore,
    private val tabCounterState: MutableState<Int>, private val activeTabIdState: MutableState<String>
) : (String) -> Unit {
    /**
     * The tab id is the only per-call input and is passed last; providers precedes deviceProvider
     * here, the reverse of AddTabAction's call.
     */
    override fun invoke(tabId: String) = closeTab(
        tabs, providers, deviceProvider, deviceCatalog, viewSettingsStore, preferencesStore, tabCounterState, activeTabIdState, tabId,
    )
}
