package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.runtime.MutableState
import com.android.tools.idea.logcat.standalone.core.LogEntry
import com.android.tools.idea.logcat.standalone.core.LogcatFilterEngine
import com.android.tools.idea.logcat.standalone.core.LogcatSessionController
import com.android.tools.idea.logcat.standalone.core.LogcatUiState
import com.android.tools.idea.logcat.standalone.core.UiHost
import com.elsatix.logcactus.application.logcat.QueryHistoryService
import com.elsatix.logcactus.domain.logcat.QueryHistoryRepository
import com.elsatix.logcactus.presentation.logcat.CanvasFolder
import com.elsatix.logcactus.presentation.logcat.CanvasItem
import com.elsatix.logcactus.presentation.logcat.CrashTracker
import com.elsatix.logcactus.presentation.logcat.LogRenderCache
import com.elsatix.logcactus.presentation.logcat.LogSnapshotIndex
import com.elsatix.logcactus.presentation.logcat.RenderedLine
import com.elsatix.logcactus.presentation.logcat.StackFolder
import com.elsatix.logcactus.standalone.AppCatalog
import com.elsatix.logcactus.standalone.DeviceActions
import com.elsatix.logcactus.standalone.DeviceCatalog
import com.elsatix.logcactus.standalone.DeviceInfoCollector
import com.elsatix.logcactus.standalone.ForegroundAppTracker
import com.elsatix.logcactus.standalone.SessionFile
import com.elsatix.logcactus.standalone.SimpleDeviceProvider
import com.elsatix.logcactus.standalone.ThemePalette
import com.elsatix.logcactus.standalone.ViewSettings
import com.elsatix.logcactus.standalone.ViewSettingsStore
import com.elsatix.logcactus.standalone.WifiAdb

import java.awt.Color
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.IdentityHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Compose UI bridge between the logcat session controller and the Compose views.
 */
internal class ComposeUiBridge : UiHost {

    private lateinit var deviceProvider: SimpleDeviceProvider
    internal lateinit var deviceCatalog: DeviceCatalog
    private lateinit var viewSettingsStore: ViewSettingsStore
    private lateinit var filterEngine: LogcatFilterEngine
    internal lateinit var uiScope: CoroutineScope
    internal lateinit var workerScope: CoroutineScope
    private var renderJob: Job? = null
    private var deviceRefreshJob: Job? = null
    private var pendingState: LogcatUiState? = null
    private var initialized = false

    private var controller: LogcatSessionController? = null
    private var latestSnapshot: List<LogEntry>? = null
    private var palette: ThemePalette? = null
    private var paletteStamp: Long = 0
    private var selecting = false

    private lateinit var queryHistoryRepository: QueryHistoryRepository
    private lateinit var queryHistoryService: QueryHistoryService

    internal lateinit var snapshotIndex: LogSnapshotIndex

    private lateinit var renderCache: LogRenderCache
    private lateinit var pausedState: MutableState<Boolean>
    private lateinit var hasReceivedAnyLogsState: MutableState<Boolean>
    private lateinit var followState: MutableState<Boolean>
    private lateinit var wrapLinesState: MutableState<Boolean>
    private lateinit var hideDuplicateTagsState: MutableState<Boolean>
    private lateinit var logFontSizeState: MutableState<Float>
    private lateinit var levelState: MutableState<String>
    private lateinit var queryState: MutableState<String>
    private var regex = false
    private lateinit var caseSensitiveState: MutableState<Boolean>
    private lateinit var allProcessesState: MutableState<Boolean>
    private lateinit var showTimeState: MutableState<Boolean>
    private lateinit var showTagState: MutableState<Boolean>
    private lateinit var showAppNameState: MutableState<Boolean>
    private lateinit var showProcessState: MutableState<Boolean>
    // User-resizable column widths.
    private lateinit var timeWidthState: MutableState<Float>
    private lateinit var tagWidthState: MutableState<Float>
    private lateinit var appNameWidthState: MutableState<Float>
    private lateinit var processWidthState: MutableState<Float>
    private lateinit var visibleRowsState: MutableState<List<RenderedLine>>
    private lateinit var devicesState: MutableState<List<String>>
    private lateinit var selectedDeviceState: MutableState<String?>
    private lateinit var processOptionsState: MutableState<List<String>>
    private lateinit var selectedProcessState: MutableState<String>
    private lateinit var queryHistoryState: MutableState<List<String>>
    private lateinit var favoriteQueriesState: MutableState<List<String>>
    private lateinit var knownTagsState: MutableState<List<String>>
    private lateinit var knownPackagesState: MutableState<List<String>>
    private lateinit var knownProcessesState: MutableState<List<String>>
    private lateinit var knownAppsState: MutableState<List<String>>
    private lateinit var appCatalog: AppCatalog
    /** Device whose app list is loaded or being loaded. */
    internal var appsLoadingForDevice: String? = null
    private lateinit var levelOptions: List<String>

    private lateinit var followedPackageState: MutableState<String?>
    private lateinit var minePinnedState: MutableState<Boolean>
    internal lateinit var foregroundTracker: ForegroundAppTracker
    private var foregroundJob: Job? = null

    /** True while the selected device is missing from the device list. */
    private var selectedDeviceLost = false

    private lateinit var bookmarksState: MutableState<List<LogEntry>>

    private lateinit var noticeState: MutableState<String>
    private var noticeJob: Job? = null

    internal lateinit var deviceInfoCollector: DeviceInfoCollector

    /** Opens clicked links. */
    private var linkOpener: ((String) -> Unit)? = null

    private lateinit var canvasScrollRequestState: MutableState<Int?>
    @Volatile
    private var canvasTopIndex = 0
    private var canvasSelectionText: (() -> String)? = null
    private var canvasVisibleLines: (() -> List<String>)? = null
    private lateinit var noticeActionState: MutableState<(() -> Unit)?>
    internal lateinit var crashTracker: CrashTracker
    private lateinit var crashGroupsState: MutableState<List<String>>
    internal lateinit var deviceActions: DeviceActions
    private lateinit var confirmRequestState: MutableState<String?>
    private lateinit var deepLinkDialogState: MutableState<String?>
    private lateinit var infoDialogState: MutableState<String?>
    private var onOpenSession: ((String, SessionFile.Session) -> Unit)? = null
    private lateinit var compareReportState: MutableState<String?>
    private lateinit var saveRequestState: MutableState<String?>
    internal lateinit var wifiAdb: WifiAdb
    private lateinit var wifiDialogState: MutableState<Boolean>
    private lateinit var wifiBusyState: MutableState<Boolean>
    private lateinit var wifiStatusState: MutableState<String>
    private lateinit var wifiServicesState: MutableState<List<String>>
    private lateinit var stackFolder: StackFolder
    private var baseRows: List<RenderedLine> = emptyList()
    private lateinit var expandedEntries: IdentityHashMap<LogEntry, Boolean>
    private lateinit var bufferBytesState: MutableState<Long>
    private lateinit var bufferLinesState: MutableState<Int>
    private lateinit var foldStacksState: MutableState<Boolean>
    private lateinit var autoExpandJsonState: MutableState<Boolean>
    private lateinit var autoExpandUrlsState: MutableState<Boolean>
    private val canvasMode: Boolean = true

    private lateinit var canvasRowsState: MutableState<List<RenderedLine>?>
    private lateinit var canvasFolder: CanvasFolder
    private lateinit var canvasItemsState: MutableState<List<CanvasItem>>

    private var canvasFoldedFor: List<LogEntry>? = null
    private var canvasFoldedVersion = -1
    private lateinit var collapsedJson: IdentityHashMap<LogEntry, Set<Int>>
    @Volatile
    private var canvasCharSp = 0f
    private val JSON_MIN_PREFIX = 24
    @Volatile
    private var canvasTextBuilds: Long = 0

    private lateinit var canvasSearchHighlightState: MutableState<Color?>
    private lateinit var canvasSearchText: IdentityHashMap<CanvasItem, String>

    private var canvasSearchSignature: String? = null
    private var foldedFor: List<RenderedLine>? = null
    private var foldedVersion = -1
    private var foldedResult: List<RenderedLine>? = null
    private var foldVersion = 0
    private var foldBypassForSearch = false
    private var lastThemeCheckAt: Long = 0
    private var lastThemeStamp: Long = 0
    @Volatile
    internal var lastSavedView: ViewSettings? = null

    companion object {
        private val TIME_FORMAT: DateTimeFormatter =
            DateTimeFormatter.ofPattern("HH:mm:ss.SSS").withZone(ZoneId.systemDefault())
        private val RENDER_INTERVAL_MS: Long = java.lang.Long.getLong("logcactus.renderMs", 66L)
        private const val THEME_CHECK_INTERVAL_MS = 1_000L
        private const val DEVICE_POLL_INTERVAL_MS = 2_000L
        private const val FOREGROUND_POLL_INTERVAL_MS = 1_500L
        const val URL_TAG = "URL"
        private val URL_PATTERN = Regex("https?://[^\\s\"'<>]+")
        private val LINK_COLOR = androidx.compose.ui.graphics.Color(0xFF589DF6)
        private const val NOTICE_MS = 2_500L
        private const val VIEW_SETTINGS_SAVE_DELAY_MS = 400L
        val BUFFER_OPTIONS: List<Long> = listOf(524_288L, 1_048_576L, 2_097_152L, 4_194_304L, 8_388_608L)
        private const val WIFI_NOTICE_MS = 6_000L
        private const val SCREENSHOT_NOTICE_MS = 8_000L
        private const val MAX_EXPANDED = 500
        private const val MAX_CANVAS_INDENT = 160
        private const val NO_TARGET = "No target app: open your app on the device or pick a process in the filter"
        private const val FRESH_CRASH_MS = 15_000L
        private const val MAX_BOOKMARKS = 200
        private const val BUG_REPORT_TAIL = 200
        private const val BUG_REPORT_CONTEXT = 25
        private val MINE_IN_QUERY = Regex("\\b(package|app):mine(?![\\w.])", RegexOption.IGNORE_CASE)
        private const val MAX_HISTORY = 30
        private const val KNOWN_VALUES_LIMIT = 500
        const val ALL_PROCESSES_LABEL = "All processes"
    }
}
