package com.elsatix.logcactus.presentation.logcat.compose

import com.android.tools.idea.logcat.standalone.core.DeviceRef
import com.android.tools.idea.logcat.standalone.core.LogEntry
import com.android.tools.idea.logcat.standalone.core.LogcatAction
import com.android.tools.idea.logcat.standalone.core.LogcatSessionController
import com.android.tools.idea.logcat.standalone.core.UiHost
import com.elsatix.logcactus.application.logcat.QueryHistoryService
import com.elsatix.logcactus.presentation.logcat.ProcessOption
import com.elsatix.logcactus.presentation.logcat.RenderedLine
import com.elsatix.logcactus.presentation.logcat.RowFold
import com.elsatix.logcactus.standalone.AppCatalog
import com.elsatix.logcactus.standalone.SimpleDeviceProvider
import com.elsatix.logcactus.standalone.ViewSettings
import com.elsatix.logcactus.standalone.ViewSettingsStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ComposeUiBridge : UiHost {
    private lateinit var uiScope: CoroutineScope
    private lateinit var workerScope: CoroutineScope
    private lateinit var deviceProvider: SimpleDeviceProvider

    private lateinit var queryHistoryService: QueryHistoryService
    private lateinit var appCatalog: AppCatalog
    private var viewSettingsStore: ViewSettingsStore? = null

    private var renderJob: Job? = null
    private var deviceRefreshJob: Job? = null
    private var foregroundJob: Job? = null

    private var controller: LogcatSessionController? = null
    private var selecting = false
    private var regex = false

    private var appsLoadingForDevice: String? = null

    // Set when the selected device disappears from the device list, so its return restarts the stream.
    private var selectedDeviceLost = false

    @Volatile
    private lateinit var lastSavedView: ViewSettings

    class Bookmark(
        val entry: LogEntry,
        val text: String,
    )

    private val bookmarksState = androidx.compose.runtime.mutableStateOf(emptyList<Bookmark>())

    var bookmarks: List<Bookmark>
        get() = bookmarksState.value
        set(v) {
            bookmarksState.value = v
        }

    private val noticeState = androidx.compose.runtime.mutableStateOf<String?>(null)

    var notice: String?
        get() = noticeState.value
        set(v) {
            noticeState.value = v
        }

    var linkOpener: (String) -> Unit = {}

    fun dispose() {
        viewSettingsStore?.let { store -> runCatching { store.saveChanged(lastSavedView, currentViewSettings()) } }
        renderJob?.cancel()
        deviceRefreshJob?.cancel()
        foregroundJob?.cancel()
        uiScope.coroutineContext.cancel()
        workerScope.coroutineContext.cancel()
    }

    fun togglePause() {
        paused = !paused
        if (!paused) scheduleRenderLoop()
    }

    fun restartStream() {
        resetBufferBoundState()
        invalidateRenderedCache()
        controller?.restart()
    }

    fun beginSelection() {
        selecting = true
    }

    fun endSelection() {
        if (!selecting) return
        selecting = false
        if (!paused) scheduleRenderLoop()
    }

    fun refreshDevices() {
        uiScope.launch {
            val found = withContext(Dispatchers.IO) { fetchDevices() }
            applyDeviceList(found)
        }
    }

    private fun applyDeviceList(found: List<DeviceRef>) {
        if (found == devices) return
        devices = found

        val deviceId = selectedDevice?.id
        if (deviceId != null && found.none { device -> device.id == deviceId }) {
            selectedDeviceLost = true
        }
        if (found.isNotEmpty()) {
            val selected = found.firstOrNull { device -> device.id == selectedDevice?.id } ?: found.first()
            if (found.none { device -> device.id == selectedDevice?.id }) {
                selectedDeviceLost = false
                selectDevice(selected)
            } else {
                selectedDevice = selected
                if (selectedDeviceLost) {
                    selectedDeviceLost = false
                    showNotice("Device reconnected — log stream restarted")
                    restartStream()
                }
            }
        }
    }

    fun loadAppsIfNeeded() {
        val device = selectedDevice ?: return
        if (appsLoadingForDevice == device.id) return
        appsLoadingForDevice = device.id
        knownApps = emptyList()
        workerScope.launch(Dispatchers.IO) {
            runCatching {
                appCatalog.listPackages(device.id)
            }.onSuccess { packages ->
                runCatching {
                    appCatalog.resolveAll(
                        deviceId = device.id,
                        packages = packages,
                    ) { info ->
                        if (selectedDevice?.id == device.id) {
                            uiScope.launch {
                                knownApps = knownApps + info
                            }
                        }
                    }
                }
            }.onFailure {
                uiScope.launch {
                    if (selectedDevice?.id == device.id) {
                        knownApps = emptyList()
                    }
                }
            }
        }
    }

    fun selectDevice(device: DeviceRef) {
        val changed = device.id != selectedDevice?.id
        selectedDevice = device
        if (changed) {
            followedPackage = ""
            minePinned = false
            resetBufferBoundState()
        }
        if (changed) deviceProvider.selectDevice(device)
        // Loads apps only if they were not already requested for this device.
        loadAppsIfNeeded()
    }

    fun selectProcess(process: ProcessOption) {
        selectedProcess = process
        invalidateRenderedCache()
        applyFilters()
    }

    fun toggleAllProcesses(value: Boolean) {
        allProcesses = value
        if (!value && selectedProcess.packageName.isBlank()) {
            selectedProcess = ProcessOption.all("All processes")
        }
        invalidateRenderedCache()
        applyFilters()
    }

    fun changeLevel(value: String) {
        level = value
        invalidateRenderedCache()
        applyLocalFilter()
    }

    fun changeShowTime(value: Boolean) {
        showTime = value
        invalidateRenderedCache()
        applyLocalFilter()
    }

    fun changeShowTag(value: Boolean) {
        showTag = value
        invalidateRenderedCache()
        applyLocalFilter()
    }

    fun changeShowProcess(value: Boolean) {
        showProcess = value
        invalidateRenderedCache()
        applyLocalFilter()
    }

    fun changeShowAppName(value: Boolean) {
        showAppName = value
        invalidateRenderedCache()
        applyLocalFilter()
    }

    fun changeCaseSensitive(value: Boolean) {
        caseSensitive = value
        invalidateRenderedCache()
        applyLocalFilter()
    }

    fun changeHideDuplicateTags(value: Boolean) {
        hideDuplicateTags = value
        invalidateRenderedCache()
        applyLocalFilter()
    }

    fun adjustLogFontSize(delta: Int) {
        logFontSize = clamp(logFontSize + delta, 8, 24)
    }

    fun adjustWidth(column: Int, delta: Int) {
        when (column) {
            0 -> timeWidth = clamp(timeWidth + delta, 6, 32)
            1 -> tagWidth = clamp(tagWidth + delta, 6, 48)
            2 -> processWidth = clamp(processWidth + delta, 8, 64)
            3 -> appNameWidth = clamp(appNameWidth + delta, 6, 48)
        }
        invalidateRenderedCache()
        applyLocalFilter()
    }

    fun applyFilters(addToHistory: Boolean = true) {
        invalidateRenderedCache()
        val q = query.trim()
        if (addToHistory && q.isNotEmpty()) queryHistory = queryHistoryService.push(queryHistory, q)
        controller?.onAction(
            LogcatAction.ApplyFilter(
                levelName = level,
                tagPattern = "",
                messagePattern = q,
                isRegex = regex,
                caseSensitive = caseSensitive,
            ),
        )
        applyLocalFilter()
    }

    fun toggleFavorite(value: String) {
        favoriteQueries = queryHistoryService.toggleFavorite(favoriteQueries, value)
        if (value.isNotBlank()) queryHistory = queryHistoryService.push(queryHistory, value.trim())
    }

    fun isBookmarked(entry: LogEntry): Boolean = bookmarks.any { it.entry === entry }

    fun toggleBookmark(line: RenderedLine) {
        if (line.fold?.kind == RowFold.Kind.DETAIL) return
        val text = line.fold?.hidden?.joinToString("\n", transform = { it.text.text }) ?: line.text.text
        toggleBookmarkEntry(line.entry, text)
    }

    fun toggleBookmarkEntry(entry: LogEntry, text: String) {
        val existing = bookmarks.firstOrNull { it.entry === entry }
        bookmarks = if (existing != null) {
            bookmarks - existing
        } else {
            (bookmarks + Bookmark(entry, text)).sortedBy { it.entry.timestamp }.takeLast(200)
        }
    }
}
