package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshotFlow
import com.android.tools.idea.logcat.standalone.core.LogEntry
import com.android.tools.idea.logcat.standalone.core.LogcatFilterEngine
import com.android.tools.idea.logcat.standalone.core.UiHost
import com.elsatix.logcactus.application.logcat.QueryHistoryService
import com.elsatix.logcactus.domain.logcat.QueryHistoryRepository
import com.elsatix.logcactus.infrastructure.logcat.FileQueryHistoryRepository
import com.elsatix.logcactus.presentation.logcat.CanvasFolder
import com.elsatix.logcactus.presentation.logcat.CanvasItem
import com.elsatix.logcactus.presentation.logcat.CrashTracker
import com.elsatix.logcactus.presentation.logcat.LogRenderCache
import com.elsatix.logcactus.presentation.logcat.LogSnapshotIndex
import com.elsatix.logcactus.presentation.logcat.ProcessOption
import com.elsatix.logcactus.presentation.logcat.RenderedLine
import com.elsatix.logcactus.presentation.logcat.StackFolder
import com.elsatix.logcactus.standalone.AppCatalog
import com.elsatix.logcactus.standalone.DeviceActions
import com.elsatix.logcactus.standalone.DeviceCatalog
import com.elsatix.logcactus.standalone.DeviceInfoCollector
import com.elsatix.logcactus.standalone.ForegroundAppTracker
import com.elsatix.logcactus.standalone.SimpleDeviceProvider
import com.elsatix.logcactus.standalone.ThemePalette
import com.elsatix.logcactus.standalone.ViewSettings
import com.elsatix.logcactus.standalone.ViewSettingsStore
import com.elsatix.logcactus.standalone.WifiAdb
import java.awt.Desktop
import java.net.URI
import java.util.IdentityHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.swing.Swing

class ComposeUiBridge(
    private val deviceProvider: SimpleDeviceProvider,
    private val deviceCatalog: DeviceCatalog,
    private val viewSettingsStore: ViewSettingsStore? = null,
) : UiHost {
    private val filterEngine = LogcatFilterEngine()
    private val uiScope = CoroutineScope(SupervisorJob() + Dispatchers.Swing)
    private val workerScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var latestSnapshot: List<LogEntry> = emptyList()
    private var palette: ThemePalette = ThemePalette.load()
    private var paletteStamp: Long = themeFileStamp()
    private val queryHistoryRepository: QueryHistoryRepository = FileQueryHistoryRepository()
    private val queryHistoryService = QueryHistoryService(queryHistoryRepository, 30)
    private val snapshotIndex = LogSnapshotIndex("All processes", 500, filterEngine)
    private val renderCache: LogRenderCache = LogRenderCache(::renderSignature, ::formatLine, ::levelColor)
    private val pausedState: MutableState<Boolean> = mutableStateOf(false)
    private val hasReceivedAnyLogsState: MutableState<Boolean> = mutableStateOf(false)
    private val followState: MutableState<Boolean> = mutableStateOf(true)
    private val wrapLinesState: MutableState<Boolean> = mutableStateOf(true)
    private val hideDuplicateTagsState: MutableState<Boolean> = mutableStateOf(false)
    private val logFontSizeState: MutableState<Int> = mutableStateOf(13)
    private val levelState: MutableState<String> = mutableStateOf("VERBOSE")
    private val queryState: MutableState<String> = mutableStateOf("")
    private val caseSensitiveState: MutableState<Boolean> = mutableStateOf(false)
    private val allProcessesState: MutableState<Boolean> = mutableStateOf(true)
    private val showTimeState: MutableState<Boolean> = mutableStateOf(true)
    private val showTagState: MutableState<Boolean> = mutableStateOf(true)
    private val showAppNameState: MutableState<Boolean> = mutableStateOf(true)
    private val showProcessState: MutableState<Boolean> = mutableStateOf(true)
    private val timeWidthState: MutableState<Int> = mutableStateOf(12)
    private val tagWidthState: MutableState<Int> = mutableStateOf(16)
    private val appNameWidthState: MutableState<Int> = mutableStateOf(24)
    private val processWidthState: MutableState<Int> = mutableStateOf(24)
    private val visibleRowsState: MutableState<List<RenderedLine>> = mutableStateOf(emptyList())
    private val devicesState: MutableState<List<Device>> = mutableStateOf(emptyList())
    private val selectedDeviceState: MutableState<Device?> = mutableStateOf(null)
    private val processOptionsState: MutableState<List<ProcessOption>> = mutableStateOf(listOf(ProcessOption.all("All processes")))
    private val selectedProcessState: MutableState<ProcessOption> = mutableStateOf(ProcessOption.all("All processes"))
    private val queryHistoryState: MutableState<List<String>> = mutableStateOf(emptyList())
    private val favoriteQueriesState: MutableState<Set<String>> = mutableStateOf(emptySet())
    private val knownTagsState: MutableState<List<String>> = mutableStateOf(emptyList())
    private val knownPackagesState: MutableState<List<String>> = mutableStateOf(emptyList())
    private val knownProcessesState: MutableState<List<String>> = mutableStateOf(emptyList())
    private val knownAppsState: MutableState<List<String>> = mutableStateOf(emptyList())
    private val appCatalog = AppCatalog()
    private val levelOptions = listOf("VERBOSE", "DEBUG", "INFO", "WARN", "ERROR")
    private val followedPackageState: MutableState<String> = mutableStateOf("")
    private val minePinnedState: MutableState<Boolean> = mutableStateOf(false)
    private val foregroundTracker = ForegroundAppTracker()
    private val bookmarksState: MutableState<List<LogEntry>> = mutableStateOf(emptyList())
    private val noticeState: MutableState<String?> = mutableStateOf(null)
    private val deviceInfoCollector = DeviceInfoCollector()
    // Opens links in the system browser; failures are ignored.
    private var linkOpener: (String) -> Unit = { url ->
        runCatching { Desktop.getDesktop().browse(URI(url)) }
    }
    private val canvasScrollRequestState: MutableState<Any?> = mutableStateOf(null)
    private var canvasSelectionText: () -> String = { "" }
    private var canvasVisibleLines: () -> List<String> = { emptyList() }
    private val noticeActionState: MutableState<Any?> = mutableStateOf(null)
    private val crashTracker = CrashTracker()
    private val crashGroupsState: MutableState<List<Any>> = mutableStateOf(emptyList())
    private val deviceActions = DeviceActions()
    private val confirmRequestState: MutableState<Any?> = mutableStateOf(null)
    private val deepLinkDialogState: MutableState<Boolean> = mutableStateOf(false)
    private val infoDialogState: MutableState<Any?> = mutableStateOf(null)
    private val compareReportState: MutableState<Any?> = mutableStateOf(null)
    private val saveRequestState: MutableState<Any?> = mutableStateOf(null)
    private val wifiAdb = WifiAdb()
    private val wifiDialogState: MutableState<Boolean> = mutableStateOf(false)
    private val wifiBusyState: MutableState<Boolean> = mutableStateOf(false)
    private val wifiStatusState: MutableState<String?> = mutableStateOf(null)
    private val wifiServicesState: MutableState<List<Any>> = mutableStateOf(emptyList())
    private val stackFolder = StackFolder()
    private var baseRows: List<RenderedLine> = emptyList()
    private val expandedEntries = IdentityHashMap<LogEntry, Boolean>()
    private val bufferBytesState: MutableState<Long> = mutableStateOf(2097152L)
    private val bufferLinesState: MutableState<Int> = mutableStateOf(0)
    private val foldStacksState: MutableState<Boolean> = mutableStateOf(true)
    private val autoExpandJsonState: MutableState<Boolean> = mutableStateOf(true)
    private val autoExpandUrlsState: MutableState<Boolean> = mutableStateOf(true)
    // Canvas rendering stays on unless the logcactus.canvas property says otherwise.
    private val canvasMode: Boolean = System.getProperty("logcactus.canvas")?.equals("true", ignoreCase = true) ?: true
    private val canvasRowsState: MutableState<List<RenderedLine>> = mutableStateOf(emptyList())
    private val canvasFolder = CanvasFolder()
    private val canvasItemsState: MutableState<List<CanvasItem>> = mutableStateOf(emptyList())
    private var canvasFoldedVersion = -1
    private val collapsedJson = IdentityHashMap<LogEntry, Set<Int>>()
    private val JSON_MIN_PREFIX = 3
    private val canvasSearchHighlightState: MutableState<Any?> = mutableStateOf(null)
    private val canvasSearchText = IdentityHashMap<CanvasItem, String>()
    private var canvasSearchSignature = ""
    private var foldedVersion = -1
    private var foldedResult: List<RenderedLine> = emptyList()
    @Volatile
    private var lastSavedView: ViewSettings? = null
    init {
        // Restore the last session's layout before anything renders, then keep it saved.
        viewSettingsStore?.let { store ->
            store.load()?.let(::applyViewSettings)
            lastSavedView = currentViewSettings()
            uiScope.launch {
                snapshotFlow(::currentViewSettings).collectLatest { v ->
                    lastSavedView = v
                    store.save(v)
                }
            }
        }
    }
    var paused: Boolean
        get() = pausedState.value
        set(value) { pausedState.value = value }
}
