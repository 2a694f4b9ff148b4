/*
 * Hosts the standalone Logcat window as a Compose application: the content starts a Koin graph
 * once, takes the shared device provider, device catalog and preferences store from it, and keeps
 * a list of tabs, each pairing a ComposeUiBridge with a SimpleDeviceProvider and, for live tabs, a
 * LogcatSessionController. Tab ids come from a counter that only grows, as `tab-N`, so an id is
 * not reused after its tab closes. A DisposableEffect opens the first tab and attaches McpRuntime
 * to the active tab's bridge, and on dispose it detaches, stops every controller, disposes every
 * bridge and stops Koin. The window passes select, add and close events back to the local
 * functions.
 */
package com.elsatix.logcactus.standalone

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import com.android.tools.idea.logcat.standalone.core.LogcatSessionController
import com.android.tools.idea.logcat.standalone.core.PreferencesStore
import com.elsatix.logcactus.presentation.logcat.compose.ComposeUiBridge
import com.elsatix.logcactus.mcp.McpRuntime
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import kotlin.math.min

internal object LogcatApplicationContent {
    /**
     * Application content: starts the Koin graph and hosts the tabbed Logcat window.
     */
    @JvmStatic
    val applicationContent: @Composable ApplicationScope.() -> Unit = {
        val koin = remember {
            // Inside remember the graph starts once for this content, and the onDispose below
            // pairs it with stopKoin.
            startKoin(KoinStartupModules).koin
        }
        val deviceProvider = remember {
            koin.get<SimpleDeviceProvider>()
        }
        val deviceCatalog = remember {
            koin.get<DeviceCatalog>()
        }
        val preferencesStore =
            remember {
                koin.get<PreferencesStore>()
            }
        val viewSettingsStore = remember { ViewSettingsStore() }

        // `tabs`, `activeTabId` and `tabCounter` are snapshot state so Compose picks them up;
        // the per-tab provider map is a plain HashMap.
        val tabs = remember { mutableStateListOf<LogcatTab>() }
        var activeTabId by remember { mutableStateOf("") }
        var tabCounter by remember { mutableStateOf(0) }
        val providers = remember { HashMap<String, SimpleDeviceProvider>() }

        /**
         * Builds a fresh provider for a new tab, preselecting the device and client of the
         * focused tab's provider, or of the shared provider when there is none.
         */
        fun providerForNewTab(): SimpleDeviceProvider {
            // If the active id matches no tab, or that tab has no provider entry, the shared
            // deviceProvider serves as the template.
            val template = tabs.firstOrNull { it.id == activeTabId }
                ?.let { providers[it.id] ?: deviceProvider }
                ?: deviceProvider
            return SimpleDeviceProvider().also {
                it.selectDeviceSilently(template.selectedDevice(), template.selectedClient())
            }
        }

        fun openSessionTab(title: String, session: SessionFile.Session) {
            // Session tabs and live tabs share one counter: a live tab-1 titled Logcat, then a
            // session tab-2, makes the next live tab tab-3, titled Logcat (3).
            tabCounter++
            val provider = providerForNewTab()
            val bridge = ComposeUiBridge(provider, deviceCatalog, viewSettingsStore)
            bridge.onOpenSession = { t, s -> openSessionTab(t, s) }
            bridge.loadSession(session)
            providers["tab-$tabCounter"] = provider
            // A session tab gets no controller, so closing it only removes its provider entry and
            // disposes its bridge.
            val tab = LogcatTab("tab-$tabCounter", "Session: $title", bridge, null)
            tabs.add(tab)
            activeTabId = tab.id
        }

        fun createTab(): LogcatTab {
            tabCounter++
            val title = if (tabCounter == 1) "Logcat" else "Logcat ($tabCounter)"
            // The first tab shares the main provider; later tabs inherit the focused tab's selection.
            val provider = if (tabs.isEmpty()) deviceProvider else providerForNewTab()
            providers["tab-$tabCounter"] = provider
            val bridge = ComposeUiBridge(provider, deviceCatalog, viewSettingsStore)
            // Each live tab gets its own gateway from newLogStreamGateway(), while the preferences
            // store, catalog and view settings store are shared by all tabs.
            val controller = LogcatSessionController(provider, newLogStreamGateway(), preferencesStore, bridge)
            bridge.onOpenSession = { t, s -> openSessionTab(t, s) }
            bridge.bind(controller)
            controller.start()
            return LogcatTab("tab-$tabCounter", title, bridge, controller)
        }

        fun addTab() {
            val tab = createTab()
            tabs.add(tab)
            activeTabId = tab.id
        }

        fun closeTab(id: String) {
            val index = tabs.indexOfFirst { it.id == id }
            // An id that matches no tab is ignored.
            if (index < 0) return
            val tab = tabs[index]
            // Teardown stops the controller, drops the provider entry and disposes the bridge
            // before the tab leaves the list.
            tab.controller?.stop()
            providers.remove(tab.id)
            tab.bridge.dispose()
            tabs.removeAt(index)
            // Closing the last tab opens a fresh one on the shared provider with a new counter
            // value, so closing a lone tab-1 yields tab-2 titled Logcat (2).
            if (tabs.isEmpty()) {
                addTab()
                return
            }
            if (activeTabId == id) {
                // Focus moves to the tab now at the closed index, or to the last one: closing
                // index 2 of three leaves two tabs, and min(2, 1) picks index 1.
                activeTabId = tabs[min(index, tabs.lastIndex)].id
            }
        }

        DisposableEffect(Unit) {
            addTab()
            // The MCP runtime always talks to the bridge of the currently active tab.
            McpRuntime.attach { tabs.firstOrNull { it.id == activeTabId }?.bridge }
            onDispose {
                McpRuntime.detach()
                for (tab in tabs) {
                    tab.controller?.stop()
                    tab.bridge.dispose()
                }
                stopKoin()
            }
        }

        Window(
            onCloseRequest = ::exitApplication,
            title = "LogCat by cactus",
            icon = painterResource("logcactus/icons/app-icon.png"),
        ) {
            LogcatTabsScreen(
                tabs = tabs,
                activeTabId = activeTabId,
                onSelectTab = { activeTabId = it },
                onAddTab = { addTab() },
                onCloseTab = { closeTab(it) },
            )
        }
    }
}
