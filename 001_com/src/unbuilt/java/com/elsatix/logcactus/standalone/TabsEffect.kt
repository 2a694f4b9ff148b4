/*
 * Setup and teardown body for a Compose DisposableEffect that owns the lifetime of the tabs. On
 * entry it builds one tab through createTab, appends it and makes it active. It then attaches the
 * MCP runtime with a lookup that finds the active tab's bridge again on each call. On dispose it
 * detaches MCP, stops each tab's controller, disposes each bridge and shuts down Koin.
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

internal class TabsEffect(
    private val tabs: SnapshotStateList<LogcatTab>,
    private val deviceProvider: SimpleDeviceProvider,
    private val providers: HashMap<String, SimpleDeviceProvider>,
    private val deviceCatalog: DeviceCatalog,
    private val viewSettingsStore: ViewSettingsStore,
    private val preferencesStore: PreferencesStore,
    private val tabCounterState: MutableState<Int>,
    private val activeTabIdState: MutableState<String>
) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(disposableEffect: DisposableEffectScope): DisposableEffectResult {
        val first = createTab(
            tabs,
            deviceProvider,
            providers,
            deviceCatalog,
            viewSettingsStore,
            preferencesStore,
            tabCounterState,
            activeTabIdState
        )
        tabs += first
        activeTabIdState.value = first.id
        // The MCP runtime always talks to the bridge of the currently active tab.
        McpRuntime.attach { tabs.firstOrNull { it.id == activeTabIdState.value }?.bridge }
        return disposableEffect.onDispose {
            McpRuntime.detach()
            tabs.forEach {
                // controller is nullable, so a tab without one skips the stop call but still has
                // its bridge disposed.
                it.controller?.stop()
                it.bridge.dispose()
            }
            // stopKoin runs only while a global Koin context is present.
            if (GlobalContext.getOrNull() != null) {
                stopKoin()
            }
        }
    }
}
