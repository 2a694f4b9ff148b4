/*
 * Connects a logcat session controller to Compose views and turns its buffers into Compose state
 * that the views read. The controller pushes LogcatUiState values through render. The newest value
 * is kept in pendingState, and a throttled loop on the Swing thread filters it, renders it on a
 * worker dispatcher and publishes rows (or canvas items), process options, known values and crash
 * groups. User actions such as filters, columns, folding, bookmarks and jumps change that state.
 * They then either re-filter the cached snapshot locally or send an action to the controller.
 * Device, Wi-Fi, session and bug-report work reads the view state on the Swing thread first, runs
 * blocking calls on Dispatchers.IO and reports back through a timed notice. bind starts device and
 * foreground polling, and after dispose cancels both scopes no launched work runs.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.graphics.Color as ComposeColor
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import com.android.tools.idea.logcat.standalone.core.DeviceRef
import com.android.tools.idea.logcat.standalone.core.LogEntry
import com.android.tools.idea.logcat.standalone.core.LogQueryMatcher
import com.android.tools.idea.logcat.standalone.core.LogcatAction
import com.android.tools.idea.logcat.standalone.core.LogcatFilterCriteria
import com.android.tools.idea.logcat.standalone.core.LogcatFilterEngine
import com.android.tools.idea.logcat.standalone.core.LogcatSessionController
import com.android.tools.idea.logcat.standalone.core.LogcatUiState
import com.android.tools.idea.logcat.standalone.core.UiHost
import com.elsatix.logcactus.application.logcat.QueryHistoryService
import com.elsatix.logcactus.domain.logcat.QueryHistoryRepository
import com.elsatix.logcactus.infrastructure.logcat.FileQueryHistoryRepository
import com.elsatix.logcactus.presentation.logcat.BugReport
import com.elsatix.logcactus.presentation.logcat.CanvasFolder
import com.elsatix.logcactus.presentation.logcat.CanvasItem
import com.elsatix.logcactus.presentation.logcat.CrashGroup
import com.elsatix.logcactus.presentation.logcat.CrashTracker
import com.elsatix.logcactus.presentation.logcat.LevelColors
import com.elsatix.logcactus.presentation.logcat.LogRenderCache
import com.elsatix.logcactus.presentation.logcat.LogSnapshotIndex
import com.elsatix.logcactus.presentation.logcat.ProcessOption
import com.elsatix.logcactus.presentation.logcat.RenderedLine
import com.elsatix.logcactus.presentation.logcat.RowDetails
import com.elsatix.logcactus.presentation.logcat.RowFold
import com.elsatix.logcactus.presentation.logcat.StackFolder
import com.elsatix.logcactus.presentation.logcat.UrlDetails
import com.elsatix.logcactus.standalone.ActionResult
import com.elsatix.logcactus.standalone.AppCatalog
import com.elsatix.logcactus.standalone.AppInfo
import com.elsatix.logcactus.standalone.DeviceActions
import com.elsatix.logcactus.standalone.DeviceCatalog
import com.elsatix.logcactus.standalone.DeviceInfoCollector
import com.elsatix.logcactus.standalone.FileChoosers
import com.elsatix.logcactus.standalone.ForegroundAppParser
import com.elsatix.logcactus.standalone.ForegroundAppTracker
import com.elsatix.logcactus.standalone.MdnsService
import com.elsatix.logcactus.standalone.SessionFile
import com.elsatix.logcactus.standalone.SimpleDeviceProvider
import com.elsatix.logcactus.standalone.TagPalette
import com.elsatix.logcactus.standalone.ThemePalette
import com.elsatix.logcactus.standalone.ViewSettings
import com.elsatix.logcactus.standalone.ViewSettingsStore
import com.elsatix.logcactus.standalone.WifiAdb
import java.awt.Color
import java.awt.Desktop
import java.awt.Image
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException
import java.io.File
import java.net.URI
import java.net.URLEncoder
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Collections
import java.util.IdentityHashMap
import javax.swing.SwingUtilities
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.withContext

/**
 * Compose UI bridge between the logcat session controller and the Compose views.
 */
class ComposeUiBridge(
    private val deviceProvider: SimpleDeviceProvider,
    internal val deviceCatalog: DeviceCatalog,
    private val viewSettingsStore: ViewSettingsStore? = null,
) : UiHost {
    /**
     * One filter engine serves local re-filtering, match counts, visible entries and the snapshot
     * index, so all of them agree on which entries a query keeps.
     */
    private val filterEngine = LogcatFilterEngine()
    /**
     * Compose state is written from this Swing-dispatched scope. SupervisorJob keeps one failing
     * child, such as a polling loop, from cancelling the others.
     */
    internal val uiScope = CoroutineScope(SupervisorJob() + Dispatchers.Swing)
    /**
     * Runs rendering and app-catalog work off the Swing thread; results are handed back to the UI
     * scope before they are published.
     */
    internal val workerScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * The single render loop; scheduleRenderLoop starts another only when this is null or no
     * longer active.
     */
    private var renderJob: Job? = null
    private var deviceRefreshJob: Job? = null
    /**
     * Newest controller state not yet rendered. A later render call overwrites it, so intermediate
     * states are dropped rather than queued.
     */
    private var pendingState: LogcatUiState? = null
    /**
     * Set by the first render call after it copies level, query, case sensitivity and buffer size
     * from the controller state; later states leave those controls alone.
     */
    private var initialized = false

    private var controller: LogcatSessionController? = null
    /**
     * Full buffer from the last flushed state, before local filtering. Local re-filters, match
     * counts, saves, comparisons and bug reports all read it.
     */
    private var latestSnapshot: List<LogEntry> = emptyList()
    private var palette: ThemePalette = ThemePalette.load()
    /**
     * Stamp the palette was loaded for; render reloads the palette when themeFileStamp returns
     * something different.
     */
    private var paletteStamp: Long = themeFileStamp()
    /**
     * True while a text selection is in progress; flushPendingRender holds rendering so rows don't
     * move under the selection.
     */
    private var selecting = false
    private val queryHistoryRepository: QueryHistoryRepository = FileQueryHistoryRepository()
    private val queryHistoryService = QueryHistoryService(queryHistoryRepository, MAX_HISTORY)
    internal val snapshotIndex = LogSnapshotIndex("All processes", KNOWN_VALUES_LIMIT, filterEngine)
    /**
     * Cached line rendering keyed by renderSignature, built with formatLine and levelColor;
     * invalidateRenderedCache empties it whenever a formatting input changes.
     */
    private val renderCache: LogRenderCache = LogRenderCache(::renderSignature, ::formatLine, ::levelColor)
    /**
     * Each view flag here is a Compose MutableState, so composables reading it recompose on
     * change; the public properties further down delegate to these.
     */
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
    private val devicesState: MutableState<List<DeviceRef>> = mutableStateOf(emptyList())
    private val selectedDeviceState: MutableState<DeviceRef?> = mutableStateOf(null)
    private val processOptionsState: MutableState<List<ProcessOption>> = mutableStateOf(listOf(ProcessOption.all("All processes")))
    private val selectedProcessState: MutableState<ProcessOption> = mutableStateOf(ProcessOption.all("All processes"))
    private val queryHistoryState: MutableState<List<String>> = mutableStateOf(emptyList())
    private val favoriteQueriesState: MutableState<Set<String>> = mutableStateOf(emptySet())
    private val knownTagsState: MutableState<List<String>> = mutableStateOf(emptyList())
    private val knownPackagesState: MutableState<List<String>> = mutableStateOf(emptyList())
    private val knownProcessesState: MutableState<List<String>> = mutableStateOf(emptyList())
    private val knownAppsState: MutableState<List<AppInfo>> = mutableStateOf(emptyList())
    private val appCatalog = AppCatalog()
    /** Device whose app list is loaded or being loaded. */
    internal var appsLoadingForDevice: String? = null
    /**
     * Levels the picker offers, lowest first; levelColor also colours ASSERT, which is not in this
     * list.
     */
    val levelOptions = listOf("VERBOSE", "DEBUG", "INFO", "WARN", "ERROR")
    private val followedPackageState: MutableState<String> = mutableStateOf("")
    private val minePinnedState: MutableState<Boolean> = mutableStateOf(false)
    internal val foregroundTracker = ForegroundAppTracker()
    private var foregroundJob: Job? = null

    /** True while the selected device is missing from the device list. */
    private var selectedDeviceLost = false

    /**
     * Kept sorted by entry timestamp and capped at MAX_BOOKMARKS by toggleBookmarkEntry.
     */
    private val bookmarksState: MutableState<List<Bookmark>> = mutableStateOf(emptyList())
    private val noticeState: MutableState<String?> = mutableStateOf(null)
    private var noticeJob: Job? = null
    internal val deviceInfoCollector = DeviceInfoCollector()
    // Opens links in the system browser; failures are ignored.
    var linkOpener: (String) -> Unit = { url ->
        runCatching { Desktop.getDesktop().browse(URI(url)) }
    }
    private val canvasScrollRequestState: MutableState<CanvasScroll?> = mutableStateOf(null)
    /** Top and bottom canvas row indexes on screen, used for bookmark and frame jumping. */
    @Volatile var canvasTopIndex: Int = 0
    @Volatile var canvasBottomIndex: Int = 0
    /**
     * Last canvas items jumped to, so repeated jumps continue from them while they stay on screen
     * (see jumpStart).
     */
    private var lastBookmarkJump: CanvasItem? = null
    private var lastFrameJump: CanvasItem? = null

    /** Current canvas text selection. */
    var canvasSelectionText: () -> String = { "" }

    /** Plain text lines in the canvas viewport. */
    var canvasVisibleLines: () -> List<String> = { emptyList() }
    private val noticeActionState: MutableState<NoticeAction?> = mutableStateOf(null)
    internal val crashTracker = CrashTracker()
    private val crashGroupsState: MutableState<List<CrashGroup>> = mutableStateOf(emptyList())
    internal val deviceActions = DeviceActions()
    private val confirmRequestState: MutableState<ConfirmRequest?> = mutableStateOf(null)
    private val deepLinkDialogState: MutableState<Boolean> = mutableStateOf(false)
    private val infoDialogState: MutableState<String?> = mutableStateOf(null)
    private val compareReportState: MutableState<String?> = mutableStateOf(null)
    private val saveRequestState: MutableState<SaveRequest?> = mutableStateOf(null)
    internal val wifiAdb = WifiAdb()
    private val wifiDialogState: MutableState<Boolean> = mutableStateOf(false)
    private val wifiBusyState: MutableState<Boolean> = mutableStateOf(false)
    private val wifiStatusState: MutableState<String?> = mutableStateOf(null)
    private val wifiServicesState: MutableState<List<MdnsService>> = mutableStateOf(emptyList())
    private val stackFolder = StackFolder()
    private var baseRows: List<RenderedLine> = emptyList()
    /**
     * Keyed by object identity, so two lines with equal content toggle independently. Each key
     * flips the auto-expand default for its entry (see isDetailExpanded).
     */
    private val expandedEntries = IdentityHashMap<LogEntry, Boolean>()
    /**
     * Default size equals the third BUFFER_OPTIONS preset, so adjustBuffer starts from an exact
     * preset.
     */
    private val bufferBytesState: MutableState<Long> = mutableStateOf(2097152L)
    private val bufferLinesState: MutableState<Int> = mutableStateOf(0)
    private val foldStacksState: MutableState<Boolean> = mutableStateOf(true)
    private val autoExpandJsonState: MutableState<Boolean> = mutableStateOf(true)
    private val autoExpandUrlsState: MutableState<Boolean> = mutableStateOf(true)
    // Canvas rendering stays on unless the logcactus.canvas property says otherwise.
    val canvasMode: Boolean = System.getProperty("logcactus.canvas")?.equals("true", ignoreCase = true) ?: true
    private val canvasRowsState: MutableState<List<LogEntry>> = mutableStateOf(emptyList())
    private val canvasFolder = CanvasFolder()
    private val canvasItemsState: MutableState<List<CanvasItem>> = mutableStateOf(emptyList())
    /**
     * Row list identity and foldVersion the canvas items were last folded for; refoldCanvas skips
     * work while both still match.
     */
    private var canvasFoldedFor: List<LogEntry>? = null
    private var canvasFoldedVersion = -1
    /**
     * Per entry, the line indexes of JSON blocks the user collapsed; emptied wholesale once it
     * holds 500 entries.
     */
    private val collapsedJson = IdentityHashMap<LogEntry, MutableSet<Int>>()
    /**
     * Minimum indentation, in spaces, for JSON detail lines even when no columns are shown.
     */
    private val JSON_MIN_PREFIX = 3
    private val canvasSearchHighlightState: MutableState<CanvasHighlight?> = mutableStateOf(null)
    /**
     * Row text per canvas item by identity, reused across searches while renderSignature stays the
     * same.
     */
    private val canvasSearchText = IdentityHashMap<CanvasItem, String>()
    private var canvasSearchSignature = ""
    @Volatile
    internal var lastSavedView: ViewSettings? = null

    var paused: Boolean
        get() = pausedState.value
        set(value) { pausedState.value = value }
    /**
     * Delegating to MutableState means reads inside composition or snapshotFlow are tracked and
     * writes trigger recomposition.
     */
    var hasReceivedAnyLogs by hasReceivedAnyLogsState
    var follow by followState
    var wrapLines by wrapLinesState
    var hideDuplicateTags by hideDuplicateTagsState
    var logFontSize by logFontSizeState
    var level by levelState
    var query by queryState

    // Whether the query is interpreted as a regular expression.
    var regex: Boolean = false
        private set
    var caseSensitive by caseSensitiveState
    var allProcesses by allProcessesState
    var showTime by showTimeState
    var showTag by showTagState
    var showAppName by showAppNameState
    var showProcess by showProcessState
    var timeWidth by timeWidthState
    var tagWidth by tagWidthState
    var appNameWidth by appNameWidthState
    var processWidth by processWidthState
    var visibleRows by visibleRowsState
    var devices by devicesState
    var selectedDevice by selectedDeviceState
    var processOptions by processOptionsState
    var selectedProcess by selectedProcessState
    var queryHistory by queryHistoryState
    var favoriteQueries by favoriteQueriesState
    var knownTags by knownTagsState
    var knownPackages by knownPackagesState
    var knownProcesses by knownProcessesState
    var knownApps by knownAppsState

    // "Mine" mode state: the package followed while mine mode is active and whether
    // that package is pinned against foreground changes.
    var followedPackage by followedPackageState
    var minePinned by minePinnedState
    var bookmarks: List<Bookmark>
        get() = bookmarksState.value
        set(v) {
            bookmarksState.value = v
        }
    var notice: String?
        get() = noticeState.value
        set(v) {
            noticeState.value = v
        }
    var noticeAction: NoticeAction? by noticeActionState
    var canvasScrollRequest: CanvasScroll? by canvasScrollRequestState
    var crashGroups: List<CrashGroup>
        get() = crashGroupsState.value
        set(value) { crashGroupsState.value = value }
    var confirmRequest: ConfirmRequest?
        get() = confirmRequestState.value
        set(value) { confirmRequestState.value = value }
    var deepLinkDialog: Boolean
        get() = deepLinkDialogState.value
        set(value) { deepLinkDialogState.value = value }
    var infoDialog: String?
        get() = infoDialogState.value
        set(value) { infoDialogState.value = value }
    var onOpenSession: ((name: String, session: SessionFile.Session) -> Unit)? = null
    var compareReport: String? by compareReportState

    /** The pending save prompt, for the Compose dialog; null when none. */
    var saveRequest: SaveRequest? by saveRequestState

    /** Whether the "add device over Wi-Fi" dialog is open. */
    var wifiDialog: Boolean by wifiDialogState

    /** A pair/connect attempt is in flight. */
    var wifiBusy: Boolean by wifiBusyState

    /** The dialog's last status line; null when none. */
    var wifiStatus: String? by wifiStatusState

    /** Services discovered over mDNS. */
    var wifiServices: List<MdnsService> by wifiServicesState
    var bufferBytes: Long by bufferBytesState
    var bufferLines: Int by bufferLinesState

    /** Whether multi-line traces/blocks fold to one line. */
    var foldStacks: Boolean by foldStacksState

    /** Auto-expand inline JSON values in place. */
    var autoExpandJson: Boolean by autoExpandJsonState

    /** Auto-expand inline URLs. */
    var autoExpandUrls: Boolean by autoExpandUrlsState

    /** Rows for the canvas renderer. */
    var canvasRows: List<LogEntry> by canvasRowsState

    /** Folded visual items for the canvas renderer. */
    var canvasItems: List<CanvasItem> by canvasItemsState

    /** Canvas character size in sp. */
    @Volatile
    var canvasCharSp: Float =
        0f
    var canvasSearchHighlight by canvasSearchHighlightState

    init {
        // Restore the last session's layout before anything renders, then keep it saved.
        viewSettingsStore?.let { store ->
            store.load()?.let(::applyViewSettings)
            // Taken after the loaded settings are applied, so restoring them alone does not count
            // as a change to save.
            lastSavedView = currentViewSettings()
            uiScope.launch {
                // snapshotFlow emits whenever a state read by currentViewSettings changes;
                // collectLatest cancels a DebouncedSave call still running when a newer value
                // arrives.
                snapshotFlow(::currentViewSettings).collectLatest { v -> DebouncedSave(this@ComposeUiBridge, store)(v) }
            }
        }
    }

    /**
     * Case-insensitive token check: "level:E app:mine" is on, while "app:mine.x" and "app:miner"
     * are off because of the lookahead in MINE_IN_QUERY.
     */
    val mineActive: Boolean
        get() = MINE_IN_QUERY.containsMatchIn(query)

    /**
     * Criteria for a candidate query under the current level, regex flag, case setting and
     * followed package; comparing two of these tells whether the effective filter changed.
     */
    private fun filterCriteria(q: String) = LogcatFilterCriteria(
        minLevel = level, query = q, isRegex = regex,
        isCaseSensitive = caseSensitive, minePackage = followedPackage,
    )
    /**
     * Toggles whether the followed package is pinned. Does nothing while no package
     * is followed.
     */
    fun toggleMinePin() {
        // Pinning only means something while a package is followed, so a blank one leaves the pin
        // unchanged.
        if (followedPackage.isBlank()) return
        minePinned = !minePinned
    }

    /**
     * Polls the selected device's foreground package every 1.5 seconds and follows it
     * while mine mode is active and not pinned.
     */
    private fun startForegroundTracking() {
        // Runs on the UI scope, so the device, mine mode and pin are read on the Swing thread;
        // only the foreground query hops to IO.
        foregroundJob = uiScope.launch {
            while (true) {
                val serial = selectedDevice?.id
                // With no device, mine mode off or a pin set, the query is skipped but the loop
                // keeps ticking.
                if (serial != null && mineActive && !minePinned) {
                    // Query the foreground package off the UI thread; the pin is checked
                    // again below since it may have changed while the query ran.
                    val pkg = withContext(Dispatchers.IO) {
                        startForegroundTrackingPackageBlock(serial)
                    }
                    // System shell packages are never followed.
                    if (pkg != null && !ForegroundAppParser.isSystemShell(pkg)
                        && pkg != followedPackage && !minePinned
                    ) {
                        // A new followed package changes filterCriteria, so the cached snapshot is
                        // re-filtered at once rather than at the next controller state.
                        followedPackage = pkg
                        applyLocalFilter()
                    }
                }
                delay(FOREGROUND_POLL_INTERVAL_MS)
            }
        }
    }

    fun bind(controller: LogcatSessionController) {
        this.controller = controller
        // The controller calls this factory to get a predicate; it reads query, level and process
        // selection at that moment, so each call reflects current settings.
        controller.visibleEntryPredicate = {
            val matcher = LogQueryMatcher(query, regex, caseSensitive, followedPackage)
            LevelAndProcessPredicate(level, matcher, selectedProcess)
        }
        // History and favourites are loaded once per bind; later changes go through
        // queryHistoryService.
        queryHistory = queryHistoryService.load()
        favoriteQueries = queryHistoryService.loadFavorites()

        // Load device list
        refreshDevices()

        // Foreground polling starts only here, so mine mode follows no app before bind.
        startForegroundTracking()

        // Start periodic device refresh
        deviceRefreshJob = uiScope.launch {
            // Loops until dispose cancels the job; the first poll comes one full interval after
            // the refreshDevices call above.
            while (true) {
                delay(DEVICE_POLL_INTERVAL_MS) // Refresh every 2 seconds
                val found = withContext(Dispatchers.IO) {
                    findDevices()
                }
                // Back on the Swing thread; applyDeviceList returns early when the list is
                // unchanged.
                applyDeviceList(found)
            }
        }
    }

    fun dispose() {
        // Saves first, while the scopes still exist; a failing save is ignored so the cancellation
        // below still happens.
        viewSettingsStore?.let { store -> runCatching { store.saveChanged(lastSavedView, currentViewSettings()) } }
        renderJob?.cancel()
        deviceRefreshJob?.cancel()
        foregroundJob?.cancel()
        // Cancelling the scope jobs also cancels remaining children such as notice timers and
        // report builds; nothing launched on these scopes runs afterwards.
        uiScope.coroutineContext.cancel()
        workerScope.coroutineContext.cancel()
    }

    fun togglePause() {
        paused = !paused
        // Resuming renders the newest pendingState; states that arrived during the pause were
        // overwritten, not queued.
        if (!paused) scheduleRenderLoop()
    }

    fun restartStream() {
        // Buffer-bound state and cached rendering go before the restart so old crashes, bookmarks
        // and lines don't carry into the new stream.
        resetBufferBoundState()
        invalidateRenderedCache()
        controller?.restart()
    }

    fun beginSelection() {
        selecting = true
    }

    fun endSelection() {
        // An endSelection without a matching beginSelection does nothing.
        if (!selecting) return
        selecting = false
        if (!paused) scheduleRenderLoop()
    }

    fun refreshDevices() {
        uiScope.launch {
            val found = withContext(Dispatchers.IO) { findDevices() }
            applyDeviceList(found)
        }
    }

    private fun applyDeviceList(found: List<DeviceRef>) {
        // List equality compares devices element by element, so an unchanged poll neither
        // republishes nor re-selects.
        if (found == devices) return
        devices = found

        val deviceId = selectedDevice?.id
        // The lost mark survives only when the new list is empty; with any devices listed, the
        // branch below clears it while switching devices.
        if (deviceId != null && found.none { device -> device.id == deviceId }) {
            selectedDeviceLost = true
        }
        if (found.isNotEmpty()) {
            // Prefers the current selection, then the provider's selection, then the first listed
            // device.
            val selected = found.firstOrNull { device -> device.id == (selectedDevice ?: deviceProvider.selectedDevice())?.id } ?: found.first()
            // Trace: A selected, a poll of [] marks A lost, then a poll of [A] finds A present and
            // takes the reconnect branch. A poll of [B] instead clears the mark and selects B
            // without the reconnect notice.
            if (found.none { device -> device.id == selectedDevice?.id }) {
                selectedDeviceLost = false
                selectDevice(selected)
            } else {
                // Reassigns a fresh DeviceRef with the same id so its other fields are current.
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
        // The id is recorded before the background load starts, so repeated calls during loading
        // do nothing.
        if (appsLoadingForDevice == device.id) return
        appsLoadingForDevice = device.id
        // Clears the previous device's apps at once so they aren't shown against the new device.
        knownApps = emptyList()
        workerScope.launch(Dispatchers.IO) {
            // Only a failure to list packages clears the loading mark through
            // ClearAppsLoadingAction; a failure inside resolveAll is swallowed and the mark stays.
            runCatching {
                appCatalog.listPackages(device.id)
            }.onSuccess { packages ->
                runCatching {
                    appCatalog.resolveAll(
                        serial = device.id,
                        packages = packages,
                        onEach = LoadAppsInfoCallback(this@ComposeUiBridge, device),
                    )
                }
            }.onFailure {
                uiScope.launch {
                    ClearAppsLoadingAction(this@ComposeUiBridge, device)()
                }
            }
        }
    }

    fun selectDevice(device: DeviceRef) {
        // Compared by id, so re-selecting the same device through a refreshed DeviceRef keeps mine
        // mode and buffer-bound state.
        val changed = device.id != selectedDevice?.id
        selectedDevice = device
        if (changed) {
            // The followed package and its pin belong to the old device, so they are cleared.
            followedPackage = ""
            minePinned = false
            resetBufferBoundState()
        }
        // The provider is told only when it doesn't already hold this device, so a selection the
        // provider reported isn't sent back to it.
        if (changed && device.id != deviceProvider.selectedDevice()?.id) deviceProvider.selectDevice(device)
        // Loads apps only if they were not already requested for this device.
        loadAppsIfNeeded()
    }

    fun selectProcess(process: ProcessOption) {
        // Goes through applyFilters, which also sends the query to the controller and may push it
        // to history.
        selectedProcess = process
        invalidateRenderedCache()
        applyFilters()
    }

    fun toggleAllProcesses(value: Boolean) {
        allProcesses = value
        // Turning all processes off while the selection has no package resets it to the all
        // option.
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
        // Range 8..24 inclusive: at 24, adding 1 still gives 24.
        logFontSize = clamp(logFontSize + delta, 8, 24)
    }

    fun adjustWidth(column: Int, delta: Int) {
        // Column 0 is time, 1 tag, 2 process and 3 app name, each with its own range; any other
        // column changes no width but still re-renders.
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
        // The trimmed query goes to history and the controller, while the untrimmed one stays in
        // the field and in filterCriteria.
        val q = query.trim()
        if (addToHistory && q.isNotEmpty()) queryHistory = queryHistoryService.push(queryHistory, q)
        // configuredFilterName is empty here; the controller gets level, query, regex and case
        // settings.
        controller?.onAction(
            LogcatAction.ApplyFilter(
                level = level,
                configuredFilterName = "",
                query = q,
                isRegex = regex,
                isCaseSensitive = caseSensitive,
            ),
        )
        // Re-filters the cached snapshot right away so the list updates before the controller's
        // next state arrives.
        applyLocalFilter()
    }

    fun toggleFavorite(value: String) {
        // Favouriting a non-blank query also pushes it, trimmed, to history.
        favoriteQueries = queryHistoryService.toggleFavorite(favoriteQueries, value)
        if (value.isNotBlank()) queryHistory = queryHistoryService.push(queryHistory, value.trim())
    }

    /**
     * Identity comparison: only this exact entry object counts, not an equal copy.
     */
    fun isBookmarked(entry: LogEntry): Boolean = bookmarks.any { it.entry === entry }

    fun toggleBookmark(line: RenderedLine) {
        // Detail rows are expansion lines rather than entries, so they can't be bookmarked.
        if (line.fold?.kind == RowFold.Kind.DETAIL) return
        // A folded row bookmarks all its hidden lines joined by newlines, so the bookmark keeps
        // the whole block.
        val text = line.fold?.hidden?.joinToString("\n", transform = { it.text.text }) ?: line.text.text
        toggleBookmarkEntry(line.entry, text)
    }

    fun toggleBookmarkEntry(entry: LogEntry, text: String) {
        val existing = bookmarks.firstOrNull { it.entry === entry }
        bookmarks = if (existing != null) {
            bookmarks - existing
        } else {
            (bookmarks + Bookmark(entry, text)).sortedBy { it.entry.timestamp }.takeLast(MAX_BOOKMARKS)
        }
    }

  /** Shows [text] for [durationMs] milliseconds, optionally with an [action]. */
  fun showNotice(text: String, durationMs: Long = NOTICE_MS, action: NoticeAction? = null) {
    notice = text
    noticeAction = action
    // Cancels the previous notice's job so only the newest notice's showNoticeDelay runs.
    noticeJob?.cancel()
    noticeJob = uiScope.launch { showNoticeDelay(durationMs) }
  }

  /** Buffer snapshot the bug report is built from. */
  fun bufferEntries(): List<LogEntry> = latestSnapshot

  /** Known app of the current view: the followed package when active, else the selected process. */
  private fun knownPackage(): String =
    (if (mineActive) followedPackage else "").ifBlank { selectedProcess.packageName }

  /** Names the acted-on app for menu hints: package, else what is on screen. */
  fun actionTargetLabel(): String = knownPackage().ifBlank { "the app on screen" }

  /** Explicit selection wins; otherwise asks what the device is showing right now. */
  internal fun resolvePackage(serial: String?, known: String?): String {
    // A non-blank known package is returned as is, without asking the device.
    if (!known.isNullOrBlank()) return known
    // No serial or no foreground answer gives an empty string.
    val onDevice = serial?.let { foregroundTracker.current(it) } ?: return ""
    // A system shell in the foreground is never taken as the target app and also yields an empty
    // string.
    return onDevice.takeIf { !ForegroundAppParser.isSystemShell(it) }.orEmpty()
  }

  /** Moves forward or backward through bookmarked rows in the visible order. */
  fun findBookmarkRow(fromIndex: Int, forward: Boolean): Int {
    val rows = visibleRows
    // -1 means there is nothing to jump to.
    if (rows.isEmpty() || bookmarks.isEmpty()) return -1
    // Matches entries by identity, not equality.
    val marked = Collections.newSetFromMap(
      IdentityHashMap<LogEntry, Boolean>(),
    )
    bookmarks.forEach { marked.add(it.entry) }
    val n = rows.size
    for (step in 1..n) {
      // mod keeps the index in 0..n-1 and wraps: with n=5 and fromIndex 3, forward checks 4, 0, 1,
      // 2 and finally 3 itself, while backward from 0 starts at 4.
      val index = if (forward) (fromIndex + step).mod(n) else (fromIndex - step).mod(n)
      if (rows[index].entry in marked) return index
    }
    return -1
  }

  /** Moves forward or backward through bookmarked canvas rows. */
  fun jumpToBookmarkCanvas(forward: Boolean) {
    val items = canvasItems
    if (bookmarks.isEmpty() || items.isEmpty()) {
      // The same notice covers an empty canvas, since there is then nothing to jump to either.
      return showNotice("No bookmarks: click a level badge to add one")
    }
    val n = items.size
    val from = jumpStart(items, lastBookmarkJump)
    for (step in 1..n) {
      val index = if (forward) (from + step).mod(n) else (from - step).mod(n)
      val item = items[index]
      // Detail rows are never jump targets.
      if (item.kind != CanvasItem.Kind.DETAIL && bookmarks.any { item.covers(it.entry) }) {
        canvasScrollRequest = CanvasScroll(item.entry)
        // Remembered so the next jump continues past this item instead of restarting from the top
        // row.
        lastBookmarkJump = item
        return
      }
    }
    // Reached when every covering item is missing from the list, for example because the filter
    // hides all bookmarked entries.
    showNotice("Bookmarks are outside the current filter")
  }

  /** Where a jump starts: its last target while that is on screen (the end of the list cannot scroll it
   *  to the top), else the top row. */
  private fun jumpStart(items: List<CanvasItem>, last: CanvasItem?): Int =
    items.indexOfFirst { it === last }.takeIf { it in canvasTopIndex..canvasBottomIndex }
      ?: canvasTopIndex.coerceIn(0, items.size - 1)

  /** Scrolls the open canvas to [group]'s crashing line. */
  fun jumpToCrashCanvas(group: CrashGroup) {
    // Identity search among the filtered canvas rows; an entry dropped from the buffer or filtered
    // out is not found.
    val target = canvasRows.firstOrNull { it === group.lastEntry }
    if (target == null) showNotice("That line is no longer in the buffer or is hidden by the filter")
    else canvasScrollRequest = CanvasScroll(target)
  }

  /** Copies [entry]'s surrounding canvas window, even when no canvas is open. */
  fun copyBugReportAround(entry: LogEntry, copy: (String) -> Unit) {
    val rows = canvasRows
    val index = rows.indexOfFirst { it === entry }
    val lines = if (index < 0) {
      listOf(formatForCanvas(entry).text)
    } else {
      // Window of 25 rows on each side, clipped to the list: index 10 gives rows 0 through 35,
      // which is 36 lines.
      rows.subList((index - BUG_REPORT_CONTEXT).coerceAtLeast(0), (index + BUG_REPORT_CONTEXT + 1).coerceAtMost(rows.size))
        .map { formatForCanvas(it).text }
    }
    launchReport(lines, "around selected line", copy)
  }

  /** Copies the bookmarked lines in order; filters do not hide them because each keeps its full text. */
  fun copyBugReportFromBookmarks(copy: (String) -> Unit) {
    val lines = bookmarks.sortedBy { it.entry.timestamp }.map(Bookmark::text)
    if (lines.isEmpty()) showNotice("No bookmarks: click a level badge to add one")
    else launchReport(lines, "bookmarked", copy)
  }

  fun clearBookmarks() { bookmarks = emptyList() }

  fun copyBugReport(around: RenderedLine? = null, copyText: (String) -> Unit) {
    val rows = visibleRows
    // Tried in order: a canvas copy without an anchor uses the selection, else the visible lines;
    // an anchor row gives its context window; then bookmarks; then the last 200 lines.
    val (lines, source) = when {
      canvasMode && around == null -> {
        val selected = canvasSelectionText().lines().filter(String::isNotBlank)
        if (selected.isNotEmpty()) selected to "selection"
        else canvasVisibleLines() to "visible lines"
      }
      around != null -> {
        // Looks the row up by entry identity first, then by equality of the rendered line; -1
        // copies the anchor's own text alone.
        val index = rows.indexOfFirst { it.entry === around.entry }
          .let { if (it < 0) rows.indexOf(around) else it }
        val from = (index - BUG_REPORT_CONTEXT).coerceAtLeast(0)
        val to = (index + BUG_REPORT_CONTEXT + 1).coerceAtMost(rows.size)
        val selected = if (index < 0) listOf(around.text.text)
        else StackFolder.plainLines(rows.subList(from, to))
        selected to "around selected line"
      }
      bookmarks.isNotEmpty() -> bookmarks.map { it.text } to "bookmarked"
      else -> {
        if (canvasMode) canvasRows.takeLast(BUG_REPORT_TAIL).map { formatForCanvas(it).text } to "last visible"
        else StackFolder.plainLines(rows.takeLast(BUG_REPORT_TAIL)) to "last visible"
      }
    }
    if (lines.isEmpty()) showNotice("Nothing to copy: no visible log lines")
    else launchReport(lines, source, copyText)
  }

  /** Reads the view settings here, then builds the report off the UI thread and hands it to [copy]. */
  private fun launchReport(
    lines: List<String>,
    source: String,
    copy: (String) -> Unit,
    knownOverride: String? = null,
  ) {
    // Read on the calling UI thread before the hop to IO, so the report describes the view at
    // click time even if settings change while it is built.
    val serial = selectedDevice?.id
    val minLevel = level
    val filter = query
    val known = knownOverride ?: knownPackage()
    uiScope.launch {
      val report = withContext(Dispatchers.IO) {
        buildReportText(serial, minLevel, filter, known, lines, source)
      }
      copy(report)
      showNotice("$source bug report copied")
    }
  }

  /**
   * Blocking: it queries device and app details through deviceInfoCollector, so callers run it on
   * IO or otherwise off the UI thread.
   */
  internal fun buildReportText(
    serial: String?,
    minLevel: String,
    filter: String,
    known: String,
    lines: List<String>,
    source: String,
  ): String {
    val device = serial?.let { deviceInfoCollector.device(it) }
    // The known package wins, otherwise the foreground app; an empty result leaves the app section
    // out.
    val pkg = resolvePackage(serial, known)
    val app = if (serial != null && pkg.isNotBlank()) deviceInfoCollector.app(serial, pkg) else null
    return BugReport.build(ZonedDateTime.now(), device, app, filter, minLevel, lines, source)
  }

  /** Builds the report text synchronously; the view settings are read on the Swing thread. */
  fun bugReportText(lines: List<String>, source: String): String {
    // Only the state read hops to the event thread; the report is then built on the calling
    // thread, which blocks until it is done.
    val (serial, lvl, q, known) = runOnSwing {
      Quad(selectedDevice?.id, level, query, knownPackage())
    }
    return buildReportText(serial, lvl, q, known, lines, source)
  }

  fun searchGoogle(query: String) {
    // The query is form-encoded, so a space becomes + and & becomes %26.
    linkOpener("https://www.google.com/search?q=" + URLEncoder.encode(query, "UTF-8"))
  }

    /**
     * Reports the group's sample lines labelled by its kind in lower case and its count, e.g. a
     * kind named CRASH with count 3 gives "crash ×3", and targets the group's package rather than
     * the view's.
     */
    fun copyCrashReport(group: CrashGroup, copyText: (String) -> Unit) =
        launchReport(
            group.sample,
            "${group.kind.name.lowercase()} ×${group.count}",
            copyText,
            knownOverride = group.packageName,
        )

    /**
     * Index in the non-canvas rows of the group's last entry, -1 when it is absent.
     */
    fun crashRowIndex(group: CrashGroup): Int =
        visibleRows.indexOfFirst { it.entry == group.lastEntry }

    // Runs the block on the Swing event thread and waits for its result, rethrowing its failure.
    private fun <T> runOnSwing(block: () -> T): T {
        // invokeAndWait throws when called on the event thread itself, so the block runs directly
        // there.
        if (SwingUtilities.isEventDispatchThread()) return block()
        var result: Result<T>? = null
        // runCatching carries a failure across threads, and getOrThrow rethrows it on the caller.
        SwingUtilities.invokeAndWait { result = runCatching(block) }
        return result!!.getOrThrow()
    }

    fun screenshotPng(): ByteArray? {
        // Only the id read hops to Swing; the screenshot runs on the calling thread, and no device
        // gives null.
        val id = runOnSwing { selectedDevice?.id } ?: return null
        return deviceActions.screenshot(id)
    }

    private fun deviceAction(block: (serial: String, known: String) -> ActionResult) {
        // With no device, shows a notice and runs nothing.
        val serial = selectedDevice?.id ?: run { showNotice("No device selected"); return }
        // Captured before the IO hop so the action targets the app the view showed at click time.
        val known = knownPackage()
        uiScope.launch {
            val result = withContext(Dispatchers.IO) { runDeviceAction(serial, known, block) }
            showNotice(result.message)
        }
    }

    fun forceStopApp() = deviceAction { serial, known -> deviceActions.forceStop(serial, known) }

    fun restartApp() = deviceAction { serial, known -> deviceActions.restart(serial, known) }

    fun clearAppCache() = deviceAction { serial, known -> deviceActions.clearCache(serial, known) }

    fun requestClearData() {
        val serial = selectedDevice?.id ?: run { showNotice("No device selected"); return }
        val known = knownPackage()
        uiScope.launch {
            // Resolved on IO because the fallback asks the device for its foreground app.
            val pkg = withContext(Dispatchers.IO) { resolvePackage(serial, known) }
            if (pkg.isBlank()) {
                showNotice("No target app: open your app on the device or pick a process in the filter")
                return@launch
            }
            // The erase runs only through onConfirm, so nothing is cleared until the dialog
            // confirms.
            confirmRequest = ConfirmRequest(
                title = "Clear app data",
                message = "All data of $pkg on this device will be erased. This cannot be undone.",
                confirmLabel = "Clear data",
                onConfirm = { clearDataLaunchAction(serial, pkg) },
            )
        }
    }

    fun openDeepLink(uri: String) {
        val serial = selectedDevice?.id ?: run { showNotice("No device selected"); return }
        uiScope.launch {
            val result = withContext(Dispatchers.IO) { openDeepLinkAction(serial, uri) }
            showNotice(result.message)
        }
    }

    fun showAppInfo() {
        val serial = selectedDevice?.id ?: run { showNotice("No device selected"); return }
        val known = knownPackage()
        uiScope.launch {
            // The dialog opens only after the info text has been gathered on IO.
            infoDialog = withContext(Dispatchers.IO) { showAppInfoTextBlock(serial, known) }
        }
    }

    /** Takes a screenshot of the selected device off the UI thread and reports the result. */
    fun takeScreenshot() {
        val serial = selectedDevice?.id
        if (serial == null) {
            showNotice("No device selected")
            return
        }
        // Shown first because the capture can take a while; the result notice replaces it.
        showNotice("Taking screenshot…")
        uiScope.launch {
            val file = withContext(Dispatchers.IO) { saveScreenshot(serial) }
            if (file == null) {
                showNotice("Screenshot failed")
            } else {
                // Longer notice with a button whose handler passes the saved file to
                // takeScreenshotLaunchAction.
                showNotice("Screenshot saved and copied: ${file.name}", SCREENSHOT_NOTICE_MS, NoticeAction("Open folder") {
                    takeScreenshotLaunchAction(file)
                })
            }
        }
    }

    fun loadSession(session: SessionFile.Session) {
        // Feeds the session's entries through the same render path as live data, so filtering,
        // folding and process options apply to them.
        render(LogcatUiState(null, null, "VERBOSE", "", "", true, false, session.entries))
        // Device and app from the metadata, blanks dropped, joined with " · ": device "dev1" and
        // app "com.x" with 1200 entries gives "Session: 1200 lines · dev1 · com.x".
        val origin = listOfNotNull(session.meta["device"], session.meta["app"])
            .filter { it.isNotBlank() }
            .joinToString(" · ")
        val size = session.entries.size
        // The truncation note appears only when there is no origin to show.
        val where = when {
            origin.isNotEmpty() -> " · $origin"
            else -> session.meta["truncatedEntries"]?.let { " · first $it lines skipped (limit)" } ?: ""
        }
        showNotice("Session: $size lines$where")
    }

    /** The currently filtered entries, the same set the list shows (for dialog counts). */
    fun visibleEntries(): List<LogEntry> {
        // Same filter and process narrowing as applyLocalFilter, so counts taken from this match
        // the list.
        val all = filterEngine.filter(latestSnapshot, filterCriteria(query))
        return if (selectedProcess.all) all else all.filter { selectedProcess.matches(it) }
    }

    /**
     * The Save click. When the filter hides nothing, saves everything straight away; when it hides
     * something, raises a prompt so the user can pick between "filtered" and "all" instead of
     * silently dropping lines.
     */
    fun requestSaveSession() {
        val allCount = latestSnapshot.size
        // An empty buffer saves nothing at all.
        if (allCount == 0) {
            showNotice("Nothing to save: the log is empty")
            return
        }
        val visibleCount = visibleEntries().size
        // 1000 total and 1000 visible saves everything at once; 1000 total and 300 visible raises
        // SaveRequest(1000, 300) for the dialog.
        if (visibleCount == allCount) {
            saveSession(false)
            return
        }
        saveRequest = SaveRequest(allCount, visibleCount)
    }

    /**
     * Opens the save dialog and writes the visible entries ([visibleOnly]) or all entries. The write
     * runs on [Dispatchers.IO]; the device, package and query are captured before the switch.
     */
    fun saveSession(visibleOnly: Boolean) {
        val entries = if (visibleOnly) visibleEntries() else latestSnapshot
        if (entries.isEmpty()) {
            showNotice("Nothing to save: no lines match the current filter")
            return
        }
        val stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"))
        // The file name carries a yyyyMMdd-HHmmss stamp; a cancelled chooser returns null and ends
        // the save quietly.
        val path = FileChoosers.save("Save session", "logcat-$stamp.logcactus", "logcactus") ?: return
        val serial = selectedDevice?.id
        val pkg = knownPackage()
        val filter = query
        uiScope.launch {
            val message = withContext(Dispatchers.IO) {
                saveSessionMessageBlock(serial, pkg, filter, visibleOnly, path, entries)
            }
            showNotice(message)
        }
    }
    /** Reads [file] as a session off the UI thread, then runs [then] back in the UI scope (or reports the failure). */
    private fun readSession(file: File, then: (SessionFile.Session) -> Unit) {
        uiScope.launch {
            // A file that readSessionOrNull can't read gives null and a notice naming the file.
            val session = withContext(Dispatchers.IO) { readSessionOrNull(file) }
            if (session == null) {
                showNotice("Not a LogCactus session file: ${file.name}")
            } else {
                then(session)
            }
        }
    }

    fun openSession() {
        val path = FileChoosers.open("Open session") ?: return
        // Nothing happens when no onOpenSession handler is set; the handler gets the file name
        // without its extension.
        readSession(path) { session -> onOpenSession?.invoke(path.nameWithoutExtension, session) }
    }

    fun compareWithSession() {
        val path = FileChoosers.open("Choose baseline session") ?: return
        // Captured before the file is read, so the comparison uses the buffer as it was at click
        // time.
        val current = latestSnapshot
        readSession(path) { baseline -> uiScope.launch { CompareWithSessionTask(this@ComposeUiBridge, baseline, current, path)() } }
    }

    /** The selected device's id is an ip:port address, i.e. a network device. */
    val selectedIsNetworkDevice: Boolean
        get() = selectedDevice?.id?.contains(':') == true

    private fun wifiRun(block: () -> Pair<ActionResult, String?>) {
        // One Wi-Fi operation at a time: a call while one is running is dropped.
        if (wifiBusy) return
        wifiBusy = true
        wifiStatus = null
        uiScope.launch {
            try {
                // The action and a fresh device scan run together on IO, so the device list
                // reflects the new connection.
                val (result, target, found) = withContext(Dispatchers.IO) {
                    val (actionResult, actionTarget) = block()
                    Triple(actionResult, actionTarget, findDevices())
                }
                wifiStatus = result.message
                showNotice(result.message, WIFI_NOTICE_MS)
                applyDeviceList(found)
                // Only a successful action with a target selects it, and only if the rescan lists
                // that id.
                if (result.ok && target != null) {
                    found.firstOrNull { it.id == target }?.let { selectDevice(it) }
                }
            } catch (e: Exception) {
                // Any failure, including one from the rescan, goes to the dialog's status line
                // rather than a notice.
                wifiStatus = "Failed: ${e.message ?: e.javaClass.simpleName}"
            } finally {
                // Cleared in finally so a failure can't leave the dialog stuck busy.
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

    /**
     * The trimmed address is the target, so a device listed under that id gets selected after
     * connecting.
     */
    fun wifiConnect(hostPort: String) = wifiRun { wifiAdb.connect(hostPort) to hostPort.trim() }

    /**
     * Pairing has no target, so nothing is selected afterwards.
     */
    fun wifiPair(hostPort: String, code: String) = wifiRun { wifiAdb.pair(hostPort, code) to null }

    fun wifiDisconnect() {
        // Does nothing when no device is selected.
        val serial = selectedDevice?.id ?: return
        wifiRun { wifiAdb.disconnect(serial) to null }
    }

    fun wifiScan() {
        // Shares wifiBusy with wifiRun, so a scan and a connect can't overlap.
        if (wifiBusy) return
        wifiBusy = true
        wifiStatus = null
        uiScope.launch {
            try {
                val found = withContext(Dispatchers.IO) { wifiScanFound() }
                // Replaced even when empty, so services from an earlier scan disappear.
                wifiServices = found
                if (found.isEmpty()) {
                    val msg = "Nothing found: turn on Wireless debugging on the phone (same Wi-Fi network)"
                    wifiStatus = msg
                    showNotice(msg, WIFI_NOTICE_MS)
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
        // Bumping foldVersion makes both fold caches miss, so the cleared expansions take effect.
        foldVersion++
    }

    fun clearLogs() {
        resetBufferBoundState()
        // Drop the cached rendering so the cleared (empty) buffer repaints.
        invalidateRenderedCache()
        // Local state is reset before the controller is asked to clear its buffer.
        controller?.onAction(LogcatAction.ClearLogs())
    }

    // --- Query history -----------------------------------------------------

    fun pickHistory(value: String) {
        // Applying also pushes the picked query to history.
        query = value; applyFilters()
    }

    fun removeFromHistory(value: String) {
        queryHistory = queryHistoryService.remove(queryHistory, value)
        // toggleFavorite would add a value that isn't a favourite, so it is called only when the
        // value is one.
        if (value in favoriteQueries) favoriteQueries = queryHistoryService.toggleFavorite(favoriteQueries, value)
    }

    fun clearHistory() {
        queryHistory = queryHistoryService.clear()
    }

    override fun render(state: LogcatUiState) {
        // Launching on the UI scope moves every state change from this call onto the Swing thread,
        // whatever thread the controller calls from.
        uiScope.launch {
            val stamp = themeFileStamp()
            // themeFileStamp touches the file at most once a second, so frequent renders don't hit
            // the disk each time.
            if (stamp != paletteStamp) {
                paletteStamp = stamp
                palette = ThemePalette.load()
            }
            // Only the first state seeds these controls; later states don't overwrite what the
            // user has changed since.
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
        // A running loop will pick up the new pendingState, so no second loop is started.
        if (job != null && job.isActive) return
        renderJob = uiScope.launch {
            // Throttles rendering: render calls within the interval (66 ms by default, or
            // logcactus.renderMs) collapse into one flush of the newest state.
            delay(RENDER_INTERVAL_MS)
            // Keeps flushing while states arrive and stops once nothing is pending or rendering is
            // held; a later render, resume or end of selection starts a new loop.
            while (flushPendingRender()) {
                delay(RENDER_INTERVAL_MS)
            }
            renderJob = null
        }
    }

    override fun showError(text: String?) {
        System.err.println(text)
    }

    /** Whether the active renderer has any rows to show. */
    val hasVisibleRows: Boolean
        get() =
            if (canvasMode) canvasItems.isNotEmpty() else visibleRows.isNotEmpty()

    /**
     * Render the newest pending state — only if we are live (not paused, not
     * actively selecting). The heavy work runs on the worker scope's context.
     * If the filter or process selection changed meanwhile, the state is queued
     * again for the next flush.
     *
     * @return false if nothing was pending or rendering is held, true otherwise.
     */
    private suspend fun flushPendingRender(): Boolean {
        // Nothing pending ends the loop.
        val snapshot = pendingState ?: return false
        // A pause or selection leaves pendingState in place, so it renders once the hold ends.
        if (paused || selecting) return false
        pendingState = null
        // Filter and selection are captured before the worker hop so the result can be checked
        // against them afterwards.
        val filter = filterCriteria(query)
        val rows = snapshot.visibleLogs
        latestSnapshot = rows
        // Tracks the latest buffer only: an empty buffer turns it false again.
        hasReceivedAnyLogs = rows.isNotEmpty()
        // Written only on change so an unchanged count doesn't notify readers.
        if (bufferLines != rows.size) bufferLines = rows.size
        // Adopts the controller's device object only when it is the provider's current selection,
        // so an older state can't switch the selection back.
        snapshot.selectedDevice?.takeIf { it.id == deviceProvider.selectedDevice()?.id }?.let { selectedDevice = it }
        val currentSelection = selectedProcess
        val currentAllProcesses = allProcesses
        // Passed to renderSnapshot on the worker and read after the hop back; when set, crash
        // groups are republished.
        val crashDirty = Ref.BooleanRef()
        val result =
            withContext(workerScope.coroutineContext) {
                renderSnapshot(
                    crashDirty,
                    rows,
                    filter,
                    currentSelection,
                    currentAllProcesses
                )
            }
        // The filter or selection changed during the render: drop this batch and
        // keep the state for the next flush.
        if (filter != filterCriteria(query) ||
            currentSelection !== selectedProcess ||
            currentAllProcesses != allProcesses
        ) {
            // A newer state that arrived meanwhile wins; otherwise this one is retried under the
            // new filter. Returning true keeps the loop going.
            if (pendingState == null) pendingState = snapshot
            return true
        }
        if (crashDirty.element) {
            val groups = crashTracker.groups()
            // A group seen within the last 15 seconds counts as fresh, and only the first such
            // group is announced.
            val fresh = groups.firstOrNull { System.currentTimeMillis() - it.lastSeen < FRESH_CRASH_MS }
            // Announces only when the total count grew, so republishing the same groups stays
            // silent: totals going from 4 to 5 with a group seen 3 s ago shows a notice.
            val grew = groups.sumOf { it.count } > crashGroups.sumOf { it.count }
            crashGroups = groups
            if (fresh != null && grew) {
                // The title is cut to 80 characters, and a blank package shows as "process".
                showNotice("${fresh.kind.name} in ${fresh.packageName.ifBlank { "process" }}: ${fresh.title.take(80)}")
            }
        }
        processOptions = result.processes
        // Keep the selection while its label is still offered; otherwise pick the
        // same package and process, or fall back to all processes.
        if (result.processes.none {
                it.label ==
                    selectedProcess.label
            }
        ) {
            val cur = selectedProcess
            // A selected label no longer offered, for example after the process came back under a
            // new label, is replaced by an option with the same package and process name; an all
            // option or blank package falls back to all processes.
            selectedProcess = result.processes.firstOrNull {
                !it.all && cur.packageName.isNotBlank() &&
                    it.packageName == cur.packageName &&
                    it.processName == cur.processName
            }
                ?: ProcessOption.all("All processes")
        }
        knownTags = result.tags
        knownPackages = result.packages
        knownProcesses = result.processNames
        // In canvas mode renderRows publishes canvasRows and canvasItems and returns an empty list
        // here.
        visibleRows = renderRows(result.rows)
        return true
    }

    /**
     * How many rows in the latest snapshot match a candidate query, narrowed to
     * the selected process the same way the list is.
     */
    fun countMatches(historyQuery: String): Int {
        // Uses the current level, case setting and followed package with the given query, against
        // the latest snapshot.
        val criteria = filterCriteria(historyQuery)
        val filtered = filterEngine.filter(latestSnapshot, criteria)
        return if (selectedProcess.all) {
            filtered.size
        } else {
            filtered.count { selectedProcess.matches(it) }
        }
    }

    /**
     * Re-filter and re-render the cached [latestSnapshot] under the current query
     * and process selection.
     */
    private fun applyLocalFilter() {
        // Runs entirely on the calling thread, with no round trip to the controller.
        val filter = filterCriteria(query)
        val filtered = filterEngine.filter(latestSnapshot, filter)
        val rows = if (selectedProcess.all) filtered else filtered.filter { selectedProcess.matches(it) }
        visibleRows = renderRows(rows)
    }

    /** Move [step] presets along [BUFFER_OPTIONS] from the one nearest the current size. */
    fun adjustBuffer(step: Int) {
        val options = BUFFER_OPTIONS
        // Picks the preset nearest the current size; on a tie the lower one wins because
        // minByOrNull keeps the first minimum.
        val idx = options.indices.minByOrNull {
            kotlin.math.abs(options[it] - bufferBytes)
        } ?: 0
        // Clamped at both ends: from 2_097_152 (index 2), +1 gives 4_194_304 and +5 gives
        // 8_388_608.
        val next = options[(idx + step).coerceIn(0, options.lastIndex)]
        // Stepping past an end changes nothing and sends no action.
        if (next == bufferBytes) return
        bufferBytes = next
        controller?.onAction(LogcatAction.SetBufferSize(next))
    }

    /** Re-fold only when the rows or the fold state changed. */
    private fun refoldCanvas() {
        val rows = canvasRows
        // Same list object and same fold version means the items are already current.
        if (canvasFoldedFor === rows && canvasFoldedVersion == foldVersion) {
            return
        }
        // foldBypassForSearch overrides foldStacks: while it is set, nothing folds as a stack.
        canvasItems =
            canvasFolder.fold(
                rows = rows,
                foldStacks = foldStacks && !foldBypassForSearch,
                isToggled = { it in expandedEntries },
                anyToggled = expandedEntries.isNotEmpty(),
                autoDetails = autoExpandJson,
                autoUrls = autoExpandUrls,
                collapsed = { collapsedJson[it] }
            )
        canvasFoldedFor = rows
        canvasFoldedVersion = foldVersion
    }

    /** Re-fold only the active visual renderer. */
    private fun refoldAll() {
        if (canvasMode) refoldCanvas() else visibleRows = foldRows()
    }

    /**
     * Collapse or reopen the JSON block that opens at the item's line, then
     * re-fold the canvas.
     */
    fun toggleJsonFold(item: CanvasItem) {
        val openIdx = item.lineIndex
        val closeIdx = item.closeIndex
        // An item without both a JSON open and close index is ignored.
        if (openIdx < 0 || closeIdx < 0) return
        // Bounds memory: at 500 entries the whole map is dropped, reopening every collapsed block.
        if (collapsedJson.size >= 500) collapsedJson.clear()
        val set = collapsedJson.getOrPut(item.entry) { HashSet() }
        if (!set.remove(openIdx)) set.add(openIdx)
        if (set.isEmpty()) collapsedJson.remove(item.entry)
        // Forces refoldCanvas past its cache check.
        foldVersion++
        refoldCanvas()
    }

    /** Toggle a canvas-mode multi-line item between folded and expanded. */
    fun toggleCanvasExpanded(item: CanvasItem) {
        val entry = item.entry
        // remove returns null when the entry had no toggle, so this removes an existing toggle or
        // adds a missing one; at MAX_EXPANDED all toggles are dropped first.
        if (expandedEntries.remove(entry) == null) {
            if (expandedEntries.size >= MAX_EXPANDED) expandedEntries.clear()
            expandedEntries[entry] = true
        }
        foldVersion++
        refoldCanvas()
    }

    /** Format an entry's text for the canvas renderer via [formatLine]. */
    fun formatForCanvas(
        entry: LogEntry,
        previousTag: String? = null
    ): AnnotatedString = formatLine(entry, previousTag)

    @Volatile var canvasTextBuilds: Long = 0L

    /** Width of the columns before the message, so detail lines line up with it. */
    private fun canvasPrefixLength(entry: LogEntry): Int =
        (formatLine(entry, null).length - entry.message.length).coerceIn(0, MAX_CANVAS_INDENT)

    /** Display text of a canvas row; search matching uses the same text. */
    fun canvasItemText(item: CanvasItem, previousTag: String? = null): AnnotatedString {
        // Counts every text build, including those for search.
        canvasTextBuilds++
        val entry = item.entry
        return when (item.kind) {
            CanvasItem.Kind.ENTRY -> formatLine(entry, previousTag)
            CanvasItem.Kind.STACK -> {
                // The label shows the hidden frame count and whether those frames are shown.
                val label = if (item.expanded) "\u25be hide ${item.hidden.size} stack frames"
                else "\u25b8 ${item.hidden.size} stack frames"
                // Indented by the formatted line's length minus its message, capped at
                // MAX_CANVAS_INDENT: all four columns at default widths give 14 + 18 + 26 + 26 =
                // 84 spaces.
                AnnotatedString(" ".repeat(canvasPrefixLength(entry)) + label)
            }
            CanvasItem.Kind.HEAD -> {
                val base = formatLine(entry, previousTag)
                // Cut the line where the payload starts inside the message; a URL head goes on with its shortened rest.
                val cut = base.length - (entry.message.length - item.payloadStart)
                // Cuts only when the formatted text ends with the raw message and the cut falls
                // inside it; otherwise the whole line is shown.
                if (base.text.endsWith(entry.message) && cut >= 0 && cut <= base.length) {
                    base.subSequence(0, cut) + AnnotatedString(item.line.drop(item.payloadStart))
                } else {
                    base
                }
            }
            CanvasItem.Kind.DETAIL ->
                if (item.json) {
                    // JSON lines are indented at least JSON_MIN_PREFIX spaces; the character size
                    // is passed only while lines wrap, and 0 otherwise.
                    JsonHighlight.line(
                        " ".repeat(maxOf(canvasPrefixLength(entry), JSON_MIN_PREFIX)),
                        item.line,
                        jsonColors(),
                        if (wrapLines) canvasCharSp else 0f,
                    )
                } else {
                    AnnotatedString(" ".repeat(canvasPrefixLength(entry)) + item.line)
                }
        }
    }

    fun canvasSearchMatches(pattern: Regex, items: List<CanvasItem>): List<SearchMatch> {
        val signature = renderSignature()
        // Drop cached row texts when the rendering changed or the cache grew too large.
        if (signature != canvasSearchSignature || canvasSearchText.size > items.size * 2 + 2000) {
            canvasSearchText.clear()
            canvasSearchSignature = signature
        }
        val result = ArrayList<SearchMatch>()
        for (i in items.indices) {
            val item = items[i]
            val text = canvasSearchText.getOrPut(item) {
                // The previous row's tag is passed when duplicate tags are hidden, so the searched
                // text matches what the row shows.
                canvasItemText(item, if (hideDuplicateTags && i > 0) items[i - 1].entry.tag else null).text
            }
            for (m in pattern.findAll(text)) {
                // Patterns that can match nothing, such as "a*", yield empty matches between
                // characters; these are skipped.
                if (m.range.isEmpty() && m.value.isEmpty()) continue
                // Stored as row index, start and exclusive end.
                result.add(SearchMatch(i, m.range.first, m.range.last + 1))
            }
        }
        return result
    }

    fun scrollCanvasToItem(index: Int) {
        // An index outside the item list does nothing.
        val item = canvasItems.getOrNull(index) ?: return
        canvasScrollRequest = CanvasScroll(item.entry, item)
    }

    /** Scrolls to the next (or previous) stack frame, wrapping around the item list. */
    fun jumpToStackFrameCanvas(forward: Boolean) {
        val items = canvasItems
        if (items.isEmpty()) return
        val n = items.size
        val from = jumpStart(items, lastFrameJump)
        for (step in 1..n) {
            val item = items[if (forward) (from + step).mod(n) else (from - step).mod(n)]
            // Targets folded stack items and unfolded entries whose message is itself a frame.
            if (item.kind == CanvasItem.Kind.STACK ||
                item.kind == CanvasItem.Kind.ENTRY && StackFolder.isFrame(item.entry.message)
            ) {
                canvasScrollRequest = CanvasScroll(item.entry, item)
                lastFrameJump = item
                return
            }
        }
    }

    fun levelColors(level: String): LevelColors = levelColor(level)

    /**
     * Dark when the even-row background's luminance is below 0.5.
     */
    fun isDarkTheme(): Boolean = palette.uiBgEven.awtToCompose().luminance() < 0.5f

    fun jsonColors(): JsonColors = if (isDarkTheme()) JsonColors.DARK else JsonColors.LIGHT

    fun canvasSignature(): String = renderSignature()

    fun changeFoldStacks(value: Boolean) {
        foldStacks = value
        // Bumped so both fold caches miss on the next fold.
        foldVersion++
        refoldAll()
    }

    /**
     * Toggles are relative to the auto-expand default (see isDetailExpanded), so they are cleared;
     * keeping them would invert their meaning under the new default.
     */
    fun changeAutoExpandJson(value: Boolean) {
        autoExpandJson = value
        expandedEntries.clear() // re-apply fresh to all entries
        foldVersion++
        refoldAll()
    }

    fun changeAutoExpandUrls(value: Boolean) {
        autoExpandUrls = value
        expandedEntries.clear() // re-apply fresh to all entries
        foldVersion++
        refoldAll()
    }

    fun isDetailExpanded(entry: LogEntry): Boolean {
        // Messages with an expandable URL follow the URL setting, and all others follow the JSON
        // setting.
        val mode = if (UrlDetails.mayContainUrl(entry.message)
            && RowDetails.expansion(entry.message)?.url == true
        ) autoExpandUrls else autoExpandJson
        // Each toggle flips the default: auto on and untoggled is expanded, auto on and toggled is
        // collapsed, auto off and toggled is expanded.
        return mode != expandedEntries.containsKey(entry)
    }

    fun toggleExpanded(line: RenderedLine) {
        // A folded row is keyed by its fold key, and a plain row by its entry.
        val key = line.fold?.key ?: line.entry
        if (expandedEntries.remove(key) == null) {
            if (expandedEntries.size >= MAX_EXPANDED) {
                expandedEntries.clear()
            }
            expandedEntries[key] = true
        }
        foldVersion++
        refoldAll()
    }

    var foldBypassForSearch: Boolean = false
        set(value) {
            // Setting the same value does nothing; a change bumps foldVersion and refolds the
            // active renderer.
            if (field == value) return
            field = value
            foldVersion++
            refoldAll()
        }

    private var lastThemeCheckAt = 0L
    private var lastThemeStamp = 0L
    /** Last-modified time of the theme config file, re-read at most once per second;
     * 0 when there is no such file. */
    private fun themeFileStamp(): Long {
        val now = System.currentTimeMillis()
        // Within a second of the last check the cached stamp is returned without touching the
        // file.
        if (now - lastThemeCheckAt < THEME_CHECK_INTERVAL_MS) return lastThemeStamp
        lastThemeCheckAt = now
        // 0 when the config path can't be resolved; File.lastModified also gives 0 for a missing
        // file.
        lastThemeStamp = ThemePalette.resolveConfigPath()?.toFile()?.lastModified() ?: 0L
        return lastThemeStamp
    }

    private fun invalidateRenderedCache() {
        renderCache.invalidate()
    }

    /** Renders the rows and folds them; in canvas mode the canvas takes the raw rows. */
    private fun renderRows(rows: List<LogEntry>): List<RenderedLine> {
        // Canvas mode publishes the raw rows and folds them into canvasItems; the returned row
        // list is empty.
        if (canvasMode) { canvasRows = rows; refoldCanvas(); return emptyList() }
        baseRows = renderCache.render(rows)
        return foldRows()
    }

    private var foldedFor: List<RenderedLine>? = null
    /** Version of the folding settings and expansions; bumped on every change to them. */
    private var foldVersion = 0
    private var foldedVersion = -1
    private var foldedResult: List<RenderedLine> = emptyList()

    private fun foldRows(): List<RenderedLine> {
        // Cache hit when the same base row list was folded last under the same fold version.
        if (foldedFor === baseRows && foldedVersion == foldVersion) return foldedResult
        val result = stackFolder.fold(
            baseRows,
            foldStacks && !foldBypassForSearch,
            { expandedEntries.containsKey(it) },
            expandedEntries.isNotEmpty(),
            autoExpandJson,
            autoExpandUrls,
        )
        foldedFor = baseRows; foldedVersion = foldVersion; foldedResult = result
        return result
    }

    /**
     * Every input that changes how a row looks; renderCache and the canvas search cache drop texts
     * when this string changes. knownApps.size makes rows re-render once app labels are cached,
     * and the palette colours make a theme reload re-render.
     */
    private fun renderSignature(): String = listOf(
        level, regex, caseSensitive, selectedProcess.label, showTime, showTag, showAppName,
        showProcess, hideDuplicateTags, timeWidth, tagWidth, appNameWidth, processWidth,
        knownApps.size, palette.levelError.rgb, palette.levelWarn.rgb, palette.levelInfo.rgb,
        palette.levelDebug.rgb, palette.levelVerbose.rgb, palette.uiBgEven.rgb,
    ).joinToString("|")

    private fun formatLine(entry: LogEntry, previousTag: String?): AnnotatedString =
        buildAnnotatedString {
            // At the default width of 12 the time fits exactly, since HH:mm:ss.SSS is 12
            // characters; narrower widths truncate it with an ellipsis.
            if (showTime) append(fit(TIME_FORMAT.format(Instant.ofEpochMilli(entry.timestamp)), timeWidth) + "  ")
            if (showTag) {
                // A repeated tag becomes blanks of the same width so the following columns stay
                // aligned.
                if (hideDuplicateTags && previousTag != null && entry.tag == previousTag) {
                    append(" ".repeat(tagWidth))
                } else {
                    // Tags are colored per tag via TagPalette.
                    withStyle(SpanStyle(color = TagPalette.colorFor(entry.tag))) {
                        append(fit(entry.tag, tagWidth))
                    }
                }
                append("  ")
            }
            if (showAppName) {
                // Only the cached app label is used, falling back to the package or process name.
                val label = appCatalog.cachedLabel(entry.packageName)
                // Falls back from a blank label to the package name, then to the process name.
                val app = label?.takeIf { it.isNotBlank() } ?: entry.packageName.ifBlank { entry.processName }
                append(fit(app, appNameWidth) + "  ")
            }
            if (showProcess) {
                // Without a process name the pid is shown.
                val proc = entry.processName.ifBlank { entry.pid.toString() }
                append(fit(proc, processWidth) + "  ")
            }
            appendMessage(entry.message)
        }

    /** Appends the message, turning URLs into underlined, annotated links. */
    private fun AnnotatedString.Builder.appendMessage(message: String) {
        // Messages without "://" skip the regex entirely.
        if (!message.contains("://")) {
            append(message)
            return
        }
        var last = 0
        for (m in URL_PATTERN.findAll(message)) {
            val url = m.value.trimEnd('.', ',', ';', ')', ']', '}', ':')
            if (url.length < 9) continue
            val start = m.range.first
            append(message.substring(last, start))
            // The annotation's value is the trimmed link and spans exactly the underlined text.
            pushStringAnnotation("URL", url)
            withStyle(SpanStyle(color = LINK_COLOR, textDecoration = TextDecoration.Underline)) {
                append(url)
            }
            pop()
            last = start + url.length
        }
        append(message.substring(last))
    }

    /** Pads or truncates a value to a fixed column width, marking truncation with an ellipsis. */
    private fun fit(value: String, width: Int): String = when {
        // "ActivityManager" (15 characters) at width 16 gets one trailing space; at width 6 it
        // becomes "Activ…"; at width 1 or less only its first character remains.
        value.length == width -> value
        value.length < width -> value + " ".repeat(width - value.length)
        width <= 1 -> value.substring(0, 1)
        else -> value.substring(0, width - 1) + "…"
    }

    /** Row and badge colours for a log level; unknown levels fall back to the verbose colours. */
    private fun levelColor(level: String): LevelColors = when (level) {
        "DEBUG" -> LevelColors(palette.levelDebug.awtToCompose(), palette.badgeDebugBg.awtToCompose(), palette.badgeDebugFg.awtToCompose())
        "INFO" -> LevelColors(palette.levelInfo.awtToCompose(), palette.badgeInfoBg.awtToCompose(), palette.badgeInfoFg.awtToCompose())
        "WARN" -> LevelColors(palette.levelWarn.awtToCompose(), palette.badgeWarnBg.awtToCompose(), palette.badgeWarnFg.awtToCompose())
        "ERROR" -> LevelColors(palette.levelError.awtToCompose(), palette.badgeErrorBg.awtToCompose(), palette.badgeErrorFg.awtToCompose())
        "ASSERT" -> LevelColors(palette.levelAssert.awtToCompose(), palette.badgeAssertBg.awtToCompose(), palette.badgeAssertFg.awtToCompose())
        else -> LevelColors(palette.levelVerbose.awtToCompose(), palette.badgeVerboseBg.awtToCompose(), palette.badgeVerboseFg.awtToCompose())
    }

    /**
     * Bounds are inclusive: clamp(25, 8, 24) gives 24 and clamp(5, 8, 24) gives 8.
     */
    private fun clamp(value: Int, min: Int, max: Int) = maxOf(min, minOf(max, value))

    /** Converts an AWT colour to a Compose colour via its packed ARGB value. */
    private fun Color.awtToCompose(): ComposeColor =
        ComposeColor((alpha and 0xff shl 24) or (red and 0xff shl 16) or (green and 0xff shl 8) or (blue and 0xff))

    /**
     * Worker output of one render: process options, the filtered rows and the known tag, package
     * and process lists.
     */
    internal data class RenderResult(
        val processes: List<ProcessOption>,
        val rows: List<LogEntry>,
        val tags: List<String>,
        val packages: List<String>,
        val processNames: List<String>,
    )

    /** The current view settings as a single snapshot. */
    internal fun currentViewSettings() = ViewSettings(
        showTime = showTime, showTag = showTag, showAppName = showAppName, showProcess = showProcess,
        timeWidth = timeWidth, tagWidth = tagWidth, appNameWidth = appNameWidth, processWidth = processWidth,
        fontSize = logFontSize, wrapLines = wrapLines, foldStacks = foldStacks,
        autoExpandJson = autoExpandJson, hideDuplicateTags = hideDuplicateTags, autoExpandUrls = autoExpandUrls,
    )

    /**
     * Writes through the state delegates, so composables and the snapshotFlow in init see restored
     * values; a new ViewSettings field has to be handled here and in currentViewSettings.
     */
    private fun applyViewSettings(v: ViewSettings) {
        showTime = v.showTime; showTag = v.showTag
        showAppName = v.showAppName; showProcess = v.showProcess
        timeWidth = v.timeWidth; tagWidth = v.tagWidth
        appNameWidth = v.appNameWidth; processWidth = v.processWidth
        logFontSize = v.fontSize
        wrapLines = v.wrapLines; foldStacks = v.foldStacks
        autoExpandJson = v.autoExpandJson; hideDuplicateTags = v.hideDuplicateTags
        autoExpandUrls = v.autoExpandUrls
    }

    /**
     * Carries four values out of runOnSwing for destructuring in bugReportText.
     */
    private data class Quad(val serial: String?, val minLevel: String, val filter: String, val known: String)

  /** A bookmarked [entry] with its flattened [text]. */
  class Bookmark(val entry: LogEntry, val text: String)

  /** Scroll target for the canvas. */
  class CanvasScroll(val entry: LogEntry, val item: CanvasItem? = null)

  /**
   * A notice's button: its label and the handler run on click.
   */
  class NoticeAction(val label: String, val run: () -> Unit)

    /**
     * Confirmation dialog contents; onConfirm holds the action to run once confirmed.
     */
    class ConfirmRequest(
        val title: String,
        val message: String,
        val confirmLabel: String,
        val onConfirm: () -> Unit,
    )

    /** A pending save prompt: total entries and how many survive the current filter. */
    class SaveRequest(val allCount: Int, val visibleCount: Int)

    /** Search matches per canvas row, plus the current one. */
    class CanvasHighlight(val byRow: Map<Int, List<SearchMatch>>, val current: SearchMatch?)

    /** Clipboard transferable carrying a single image. */
    internal class ImageSelection(private val image: Image) : Transferable {
        /**
         * Offers only the image flavour; any other flavour makes getTransferData throw
         * UnsupportedFlavorException.
         */
        override fun getTransferDataFlavors() = arrayOf(DataFlavor.imageFlavor)
        override fun isDataFlavorSupported(flavor: DataFlavor) = flavor == DataFlavor.imageFlavor
        override fun getTransferData(flavor: DataFlavor): Any {
            if (isDataFlavorSupported(flavor)) return image
            throw UnsupportedFlavorException(flavor)
        }
    }

    companion object {
        /**
         * Formats in the system default zone with millisecond precision.
         */
        private val TIME_FORMAT: DateTimeFormatter =
            DateTimeFormatter.ofPattern("HH:mm:ss.SSS").withZone(ZoneId.systemDefault())
        /**
         * Defaults to 66 ms; the logcactus.renderMs system property overrides it.
         */
        private val RENDER_INTERVAL_MS: Long = java.lang.Long.getLong("logcactus.renderMs", 66L)
        private const val THEME_CHECK_INTERVAL_MS = 1_000L
        private const val DEVICE_POLL_INTERVAL_MS = 2_000L
        private const val FOREGROUND_POLL_INTERVAL_MS = 1_500L
        const val URL_TAG = "URL"
        /**
         * Matches http and https links up to whitespace, quotes or angle brackets; appendMessage
         * trims trailing punctuation afterwards.
         */
        private val URL_PATTERN = Regex("https?://[^\\s\"'<>]+")
        private val LINK_COLOR = androidx.compose.ui.graphics.Color(0xFF589DF6)
        private const val NOTICE_MS = 2_500L
        private const val VIEW_SETTINGS_SAVE_DELAY_MS = 400L
        /**
         * Buffer size presets in bytes, each twice the previous, from 512 KiB to 8 MiB.
         */
        val BUFFER_OPTIONS: List<Long> = listOf(524_288L, 1_048_576L, 2_097_152L, 4_194_304L, 8_388_608L)
        private const val WIFI_NOTICE_MS = 6_000L
        private const val SCREENSHOT_NOTICE_MS = 8_000L
        /**
         * Cap on expansion toggles; reaching it clears them all.
         */
        private const val MAX_EXPANDED = 500
        private const val MAX_CANVAS_INDENT = 160
        private const val NO_TARGET = "No target app: open your app on the device or pick a process in the filter"
        private const val FRESH_CRASH_MS = 15_000L
        private const val MAX_BOOKMARKS = 200
        private const val BUG_REPORT_TAIL = 200
        private const val BUG_REPORT_CONTEXT = 25
        /**
         * Matches package:mine or app:mine after a word boundary and not followed by a word
         * character or a dot, ignoring case.
         */
        private val MINE_IN_QUERY = Regex("\\b(package|app):mine(?![\\w.])", RegexOption.IGNORE_CASE)
        private const val MAX_HISTORY = 30
        private const val KNOWN_VALUES_LIMIT = 500
        const val ALL_PROCESSES_LABEL = "All processes"
    }
}
