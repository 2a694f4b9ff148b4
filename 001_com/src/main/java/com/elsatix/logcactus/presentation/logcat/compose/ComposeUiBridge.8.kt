package com.elsatix.logcactus.presentation.logcat.compose

import com.android.tools.idea.logcat.standalone.core.LogEntry
import com.android.tools.idea.logcat.standalone.core.LogcatAction
import com.android.tools.idea.logcat.standalone.core.LogcatSessionController
import com.android.tools.idea.logcat.standalone.core.LogcatUiState
import com.android.tools.idea.logcat.standalone.core.UiHost
import com.elsatix.logcactus.application.logcat.QueryHistoryService
import com.elsatix.logcactus.presentation.logcat.CrashTracker
import com.elsatix.logcactus.standalone.ActionResult
import com.elsatix.logcactus.standalone.ThemePalette
import com.elsatix.logcactus.standalone.WifiAdb
import java.util.IdentityHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ComposeUiBridge : UiHost {
    /**
     * Main-thread confined scope for rendering session state into Compose.
     */
    private val uiScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var renderJob: Job? = null
    private var pendingState: LogcatUiState? = null
    private var initialized = false
    private var controller: LogcatSessionController? = null

    /** Theme palette re-read only when the theme file's stamp changes, not every frame. */
    private var palette: ThemePalette? = null
    private var paletteStamp: Long = 0L

    private val queryHistoryService = QueryHistoryService()
    private val crashTracker = CrashTracker()

    // --- Wi-Fi (ADB over network) ------------------------------------------

    private val wifiAdb = WifiAdb()

    private val expandedEntries = IdentityHashMap<LogEntry, Boolean>()
    private val collapsedJson = IdentityHashMap<LogEntry, Set<Int>>()
    private var foldVersion = 0

    /** Runs a Wi-Fi action off the UI thread, then refreshes the device list and selects the target. */
    private fun wifiRun(block: () -> Pair<ActionResult, String?>) {
        if (wifiBusy) return
        wifiBusy = true
        wifiStatus = null
        uiScope.launch {
            try {
                val (result, target, found) = withContext(Dispatchers.IO) {
                    val (actionResult, actionTarget) = block()
                    Triple(actionResult, actionTarget, wifiAdb.listDevices())
                }
                wifiStatus = result.message
                showNotice(result.message, 6000L)
                applyDeviceList(found)
                if (result.ok && target != null) {
                    found.firstOrNull { it.id == target }?.let { selectDevice(it) }
                }
            } catch (e: Exception) {
                wifiStatus = "Failed: ${e.message ?: e.javaClass.simpleName}"
            } finally {
                wifiBusy = false
            }
        }
    }

    fun wifiEnableFromUsb() {
        val serial = selectedDevice?.id
        if (serial == null) {
            showNotice("No device selected")
            return
        }
        wifiRun { wifiAdb.enableFromUsb(serial) }
    }

    fun wifiConnect(hostPort: String) = wifiRun { wifiAdb.connect(hostPort) to hostPort.trim() }

    fun wifiPair(hostPort: String, code: String) = wifiRun { wifiAdb.pair(hostPort, code) to null }

    fun wifiDisconnect() {
        val serial = selectedDevice?.id ?: return
        wifiRun { wifiAdb.disconnect(serial) to null }
    }

    fun wifiScan() {
        if (wifiBusy) return
        wifiBusy = true
        wifiStatus = null
        uiScope.launch {
            try {
                val found = withContext(Dispatchers.IO) { wifiAdb.discoverServices() }
                wifiServices = found
                if (found.isEmpty()) {
                    val msg = "Nothing found: turn on Wireless debugging on the phone (same Wi-Fi network)"
                    wifiStatus = msg
                    showNotice(msg, 6000L)
                }
            } catch (e: Exception) {
                wifiStatus = "Scan failed: ${e.message ?: e.javaClass.simpleName}"
            } finally {
                wifiBusy = false
            }
        }
    }

    /** Zero the per-buffer derivations so a clear doesn't leave stale crashes/bookmarks/fold state. */
    private fun resetBufferBoundState() {
        crashTracker.clear()
        crashGroups = emptyList()
        bookmarks = emptyList()
        expandedEntries.clear()
        collapsedJson.clear()
        foldVersion++
    }

    fun clearLogs() {
        resetBufferBoundState()
        // Drop the cached rendering so the cleared (empty) buffer repaints.
        invalidateRenderedCache()
        controller?.onAction(LogcatAction.ClearLogs())
    }

    // --- Query history -----------------------------------------------------

    fun pickHistory(value: String) {
        query = value; applyFilters()
    }

    fun removeFromHistory(value: String) {
        queryHistory = queryHistoryService.remove(queryHistory, value)
        favoriteQueries = favoriteQueries - value
    }

    fun clearHistory() {
        queryHistory = queryHistoryService.clear()
    }

    override fun render(state: LogcatUiState) {
        uiScope.launch {
            val stamp = themeFileStamp()
            if (stamp != paletteStamp) {
                paletteStamp = stamp
                palette = ThemePalette.load()
            }
            if (!initialized) {
                level = state.minLevel
                query = state.query
                caseSensitive = state.isCaseSensitive
                bufferBytes = state.maxBytes
                initialized = true
            }
            // Record the newest upstream state and let the render loop pick it up.
            pendingState = state
            scheduleRenderLoop()
        }
    }

    private fun scheduleRenderLoop() {
        val job = renderJob
        if (job != null && job.isActive) return
        renderJob = uiScope.launch {
            delay(RENDER_INTERVAL_MS)
            while (flushPendingRender()) {
                delay(RENDER_INTERVAL_MS)
            }
            renderJob = null
        }
    }

    override fun showError(text: String) {
        System.err.println(text)
    }

    companion object {
        private val RENDER_INTERVAL_MS = 30L
    }
}
