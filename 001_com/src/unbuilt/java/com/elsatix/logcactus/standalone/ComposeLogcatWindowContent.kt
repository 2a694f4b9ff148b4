/*
 * Lays out one window's logcat UI: a tab bar at the top and, filling the remaining height, the
 * logcat screen of the tab whose id matches the active id. The tab list, the active id, the
 * per-tab provider map and the tab counter are shared mutable state. They are handed to the
 * select, close and add handlers, so changes those handlers make cause this content to recompose.
 */
package com.elsatix.logcactus.standalone

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.FrameWindowScope
import com.android.tools.idea.logcat.standalone.core.PreferencesStore
import com.elsatix.logcactus.presentation.logcat.compose.LogcatComposeScreen
import com.elsatix.logcactus.presentation.logcat.compose.LogcatComposeTheme

/** Window content: the tab bar above the logcat screen of the active tab. */
internal class ComposeLogcatWindowContent(
    private val tabs: SnapshotStateList<LogcatTab>,
    private val activeTabId: androidx.compose.runtime.MutableState<String>,
    private val providers: HashMap<String, SimpleDeviceProvider>,
    private val deviceProvider: SimpleDeviceProvider,
    private val deviceCatalog: DeviceCatalog,
    private val viewSettingsStore: ViewSettingsStore,
    private val preferencesStore: PreferencesStore,
    private val tabCounter: androidx.compose.runtime.MutableState<Int>,
) {

    @Composable
    fun invoke(window: FrameWindowScope) {
        LogcatComposeTheme {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The select callback is remembered across recompositions. It captures the
                // MutableState itself rather than its current value, so it still acts on later id
                // changes.
                val onTabSelected = remember {
                    selectTabHandler(activeTabId)
                }
                // Unlike the select callback, the close and add handlers are built again on every
                // recomposition of this column.
                LogcatTabBar(
                    tabs = tabs,
                    activeTabId = activeTabId.value,
                    onSelect = onTabSelected,
                    onClose = closeTabHandler(
                        tabs = tabs,
                        providers = providers,
                        deviceProvider = deviceProvider,
                        deviceCatalog = deviceCatalog,
                        viewSettingsStore = viewSettingsStore,
                        preferencesStore = preferencesStore,
                        tabCounter = tabCounter,
                        activeTabId = activeTabId,
                    ),
                    onAdd = newTabHandler(
                        tabs = tabs,
                        deviceProvider = deviceProvider,
                        providers = providers,
                        deviceCatalog = deviceCatalog,
                        viewSettingsStore = viewSettingsStore,
                        preferencesStore = preferencesStore,
                        tabCounter = tabCounter,
                        activeTabId = activeTabId,
                    ),
                )
                // If the active id matches no tab in the list, this is null and the content area
                // below stays empty.
                val active = tabs.firstOrNull { it.id == activeTabId.value }
                // A weight of 1f gives this box all the height left over after the tab bar.
                Box(
                    modifier = Modifier.weight(1f),
                    contentAlignment = Alignment.TopStart,
                ) {
                    if (active != null) {
                        // Keying on the tab id means that switching tabs drops the previous
                        // screen's remembered state. Without the key, that state could be reused
                        // against another tab's bridge.
                        key(active.id) {
                            LogcatComposeScreen(bridge = active.bridge)
                        }
                    }
                }
            }
        }
    }
}
