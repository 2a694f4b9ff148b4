/*
 * Composes the standalone logcat window from tab state held outside this class: a snapshot list of
 * tabs, the active tab id, a map of device providers keyed by string, and a tab counter. The tab
 * bar reads the list and the active id, and receives select, close and add handlers built from
 * those same shared objects, so their changes recompose this tree. The screen below is then looked
 * up in the list by the active id on each composition.
 */
package com.elsatix.logcactus.standalone

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.FrameWindowScope

import com.android.tools.idea.logcat.standalone.core.PreferencesStore
import com.elsatix.logcactus.presentation.logcat.compose.LogcatComposeScreen
import com.elsatix.logcactus.presentation.logcat.compose.LogcatComposeTheme

/**
 * Renders the root Compose tree of the standalone logcat window: a theme wrapper, a vertical
 * column with the tab bar above the active tab's screen.
 *
 * The active tab's screen fills the remaining window space below the tab bar; only the
 * active tab is composed, keyed by its id.
 */
internal class LogcatWindowContent(
    private val tabs: SnapshotStateList<LogcatTab>,
    private val activeTabId: MutableState<String>,
    private val providers: HashMap<String, SimpleDeviceProvider>,
    private val deviceProvider: SimpleDeviceProvider,
    private val deviceCatalog: DeviceCatalog,
    private val viewSettingsStore: ViewSettingsStore,
    private val preferencesStore: PreferencesStore,
    private val tabCounter: MutableState<Int>,
) {
    @Composable
    operator fun invoke(windowScope: FrameWindowScope) {
        LogcatComposeTheme {
            Column(modifier = Modifier.fillMaxSize()) {
                // Remembered without keys, so this handler is built once per composition; it
                // receives the MutableState object itself, not its current value.
                val onTabSelect = remember { tabSelectHandler(activeTabId) }
                // Unlike the select handler, the close and add handlers are rebuilt on every
                // recomposition.
                LogcatTabBar(
                    tabs,
                    activeTabId.value,
                    onTabSelect,
                    tabCloseHandler(
                        tabs,
                        providers,
                        deviceProvider,
                        deviceCatalog,
                        viewSettingsStore,
                        preferencesStore,
                        tabCounter,
                        activeTabId
                    ),
                    tabAddHandler(
                        tabs,
                        deviceProvider,
                        providers,
                        deviceCatalog,
                        viewSettingsStore,
                        preferencesStore,
                        tabCounter,
                        activeTabId
                    ),
                )
                // When the list is empty or no tab has the active id, this is null and the area
                // below the tab bar stays empty.
                val active = tabs.firstOrNull { it.id == activeTabId.value }
                Box(modifier = Modifier.weight(1f)) {
                    if (active != null) {
                        // Keying by id disposes the previous tab's remembered screen state on a
                        // switch, so that state is never reused for another tab's bridge.
                        key(active.id) { LogcatComposeScreen(active.bridge) }
                    }
                }
            }
        }
    }
}
