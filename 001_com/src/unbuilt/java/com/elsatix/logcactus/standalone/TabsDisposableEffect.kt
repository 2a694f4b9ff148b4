/*
 * Serves as the body of a Compose DisposableEffect. Setup creates and activates one tab and then
 * registers a bridge lookup with McpRuntime. Teardown reverses this: it detaches MCP, shuts down
 * each tab, and stops Koin.
 */
package com.elsatix.logcactus.standalone

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.android.tools.idea.logcat.standalone.core.PreferencesStore
import com.elsatix.logcactus.mcp.McpRuntime
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin

/** Creates the first tab, attaches the active tab's bridge to MCP, and releases all resources on dispose. */
private class TabsDisposableEffect(
    private val tabs: SnapshotStateList<LogcatTab>, private val deviceProvider: SimpleDeviceProvider, private val providers: HashMap<String, SimpleDeviceProvider>,
    private val deviceCatalog: DeviceCatalog, private val viewSettingsStore: ViewSettingsStore, private val preferencesStore: PreferencesStore,
    private val tabCounterState: MutableState<Int>, private val activeTabIdState: MutableState<String>
) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        val first = createTab(tabs, deviceProvider, providers, deviceCatalog, viewSettingsStore, preferencesStore, tabCounterState, activeTabIdState)
        tabs.add(first)
        // The first tab is added to the list before its id becomes active, so the lookup below can
        // find it.
        setActiveTabId(activeTabIdState, first.id)
        McpRuntime.attach {
            // The active id is read on each call, so the lookup follows tab switches; it gives
            // null when no tab has that id.
            tabs.firstOrNull { it.id == getActiveTabId(activeTabIdState) }?.bridge
        }

        return object : DisposableEffectResult {
            override fun dispose() {
                McpRuntime.detach()
                tabs.forEach {
                    // Only tabs with a non-null controller get stop called, but every bridge is
                    // disposed.
                    it.controller?.stop()
                    it.bridge.dispose()
                }
                // stopKoin is called only when a global Koin context exists.
                if (GlobalContext.getOrNull() != null) {
                    stopKoin()
                }
            }
        }
    }
}
