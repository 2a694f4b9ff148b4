/*
 * Captures the tab list, device providers, catalog, both stores and the counter and active-id
 * state, so a caller can add a tab through a no-argument function.
 */
package com.elsatix.logcactus.standalone

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.android.tools.idea.logcat.standalone.core.PreferencesStore

/** Adds a new tab. */
private class AddTabAction(
    private val tabs: SnapshotStateList<LogcatTab>,
    private val deviceProvider: SimpleDeviceProvider,
    private val providers: HashMap<String, SimpleDeviceProvider>,
    private val deviceCatalog: DeviceCatalog,
    private val viewSettingsStore: ViewSettingsStore,
    private val preferencesStore: PreferencesStore,
    private val tabCounterState: MutableState<Int>,
    private val activeTabIdState: MutableState<String>,
) : () -> Unit {
    /**
     * Forwards each captured field to addTab in declaration order; providers follows
     * deviceProvider here, unlike in CloseTabAction.
     */
    override fun invoke() = addTab(
        tabs,
        deviceProvider,
        providers,
        deviceCatalog,
        viewSettingsStore,
        preferencesStore,
        tabCounterState,
        activeTabIdState,
    )
}
