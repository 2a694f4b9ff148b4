package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.android.tools.idea.logcat.standalone.core.DeviceRef
import com.android.tools.idea.logcat.standalone.core.LogEntry
import com.android.tools.idea.logcat.standalone.core.LogQueryMatcher
import com.android.tools.idea.logcat.standalone.core.LogcatFilterCriteria
import com.android.tools.idea.logcat.standalone.core.LogcatSessionController
import com.android.tools.idea.logcat.standalone.core.UiHost
import com.elsatix.logcactus.application.logcat.QueryHistoryService
import com.elsatix.logcactus.presentation.logcat.ProcessOption
import com.elsatix.logcactus.presentation.logcat.RenderedLine
import com.elsatix.logcactus.standalone.AppInfo
import com.elsatix.logcactus.standalone.ForegroundAppParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ComposeUiBridge(
    uiScope: CoroutineScope,
    queryHistoryService: QueryHistoryService,
    levelOptions: List<String>,
    defaultProcess: ProcessOption,
) : UiHost {
    internal val uiScope: CoroutineScope = uiScope

    // Jobs
    private var deviceRefreshJob: Job? = null

    // Controller reference
    private var controller: LogcatSessionController? = null
    private val queryHistoryService: QueryHistoryService = queryHistoryService

    // Compose-observable UI state.
    var hasReceivedAnyLogs by mutableStateOf(false)
    var follow by mutableStateOf(true)
    var wrapLines by mutableStateOf(false)
    var hideDuplicateTags by mutableStateOf(false)
    var logFontSize by mutableStateOf(12)
    var level by mutableStateOf("")
    var query by mutableStateOf("")

    // Whether the query is interpreted as a regular expression.
    var regex: Boolean = false
        private set
    var caseSensitive by mutableStateOf(false)
    var allProcesses by mutableStateOf(false)
    var showTime by mutableStateOf(true)
    var showTag by mutableStateOf(true)
    var showAppName by mutableStateOf(true)
    var showProcess by mutableStateOf(true)
    var timeWidth by mutableStateOf(110)
    var tagWidth by mutableStateOf(150)
    var appNameWidth by mutableStateOf(150)
    var processWidth by mutableStateOf(80)
    var visibleRows by mutableStateOf<List<RenderedLine>>(emptyList())

    companion object {
        // Matches the mine-mode token as a whitespace-delimited word in the query.
        private val MINE_IN_QUERY = Regex("(?:^|\\s)\u001F\\](?=\\s|$)")
    }

    var devices by mutableStateOf<List<DeviceRef>>(emptyList())
    var selectedDevice by mutableStateOf<DeviceRef?>(null)
    var processOptions by mutableStateOf<List<ProcessOption>>(emptyList())
    var selectedProcess by mutableStateOf(defaultProcess)
    var queryHistory by mutableStateOf<List<String>>(emptyList())
    var favoriteQueries by mutableStateOf<Set<String>>(emptySet())
    var knownTags by mutableStateOf<List<String>>(emptyList())
    var knownPackages by mutableStateOf<List<String>>(emptyList())
    var knownProcesses by mutableStateOf<List<String>>(emptyList())
    var knownApps by mutableStateOf<List<AppInfo>>(emptyList())
    val levelOptions: List<String> = levelOptions

    // "Mine" mode state: the package followed while mine mode is active and whether
    // that package is pinned against foreground changes.
    var followedPackage by mutableStateOf("")
    var minePinned by mutableStateOf(false)
    private var foregroundJob: Job? = null
    val mineActive: Boolean
        get() = MINE_IN_QUERY.containsMatchIn(query)

    private fun filterCriteria(q: String) = LogcatFilterCriteria(
        level = level, query = q, regex = regex,
        caseSensitive = caseSensitive, followedPackage = followedPackage,
    )

    /**
     * Toggles whether the followed package is pinned. Does nothing while no package
     * is followed.
     */
    fun toggleMinePin() {
        if (followedPackage.isBlank()) return
        minePinned = !minePinned
    }

    /**
     * Polls the selected device's foreground package every 1.5 seconds and follows it
     * while mine mode is active and not pinned.
     */
    private fun startForegroundTracking() {
        foregroundJob = uiScope.launch {
            while (true) {
                val serial = selectedDevice?.id
                if (serial != null && mineActive && !minePinned) {
                    // Query the foreground package off the UI thread; the pin is checked
                    // again below since it may have changed while the query ran.
                    val pkg = withContext(Dispatchers.IO) {
                        ForegroundAppParser.findForegroundPackageViaDumpsys(serial)
                    }
                    // System shell packages are never followed.
                    if (pkg != null && !ForegroundAppParser.isSystemShell(pkg)
                        && pkg != followedPackage && !minePinned
                    ) {
                        followedPackage = pkg
                        applyLocalFilter()
                    }
                }
                delay(1500)
            }
        }
    }

    fun bind(controller: LogcatSessionController) {
        this.controller = controller
        controller.setVisibleEntryPredicate {
            val matcher = LogQueryMatcher(query, regex, caseSensitive, followedPackage)
            val lvl = level
            val process = selectedProcess
            val pred: (LogEntry) -> Boolean = { entry ->
                entry.isAtLeast(lvl) && process.matches(entry) && matcher.matches(entry)
            }
            pred
        }
        queryHistory = queryHistoryService.load()
        favoriteQueries = queryHistoryService.loadFavorites()

        // Load device list
        refreshDevices()

        startForegroundTracking()

        // Start periodic device refresh
        deviceRefreshJob = uiScope.launch {
            while (true) {
                delay(2000) // Refresh every 2 seconds
                val found = withContext(Dispatchers.IO) {
                    findDevices()
                }
                applyDeviceList(found)
            }
        }
    }

}
