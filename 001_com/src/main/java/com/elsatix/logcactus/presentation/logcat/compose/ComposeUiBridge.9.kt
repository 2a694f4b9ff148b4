package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.AnnotatedString
import com.android.tools.idea.logcat.standalone.core.LogEntry
import com.android.tools.idea.logcat.standalone.core.LogcatAction
import com.android.tools.idea.logcat.standalone.core.LogcatFilterEngine
import com.android.tools.idea.logcat.standalone.core.LogcatSessionController
import com.android.tools.idea.logcat.standalone.core.LogcatUiState
import com.android.tools.idea.logcat.standalone.core.UiHost
import com.elsatix.logcactus.presentation.logcat.CanvasFolder
import com.elsatix.logcactus.presentation.logcat.CanvasItem
import com.elsatix.logcactus.presentation.logcat.CrashTracker
import com.elsatix.logcactus.presentation.logcat.ProcessOption
import java.util.IdentityHashMap
import kotlin.jvm.Volatile
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ComposeUiBridge : UiHost {
    private val filterEngine = LogcatFilterEngine()
    private val workerScope = CoroutineScope(Dispatchers.Default)
    private var pendingState: LogcatUiState? = null
    private var controller: LogcatSessionController? = null
    private var latestSnapshot: List<LogEntry> = emptyList()
    private var selecting = false
    private val crashTracker = CrashTracker()
    private val expandedEntries = IdentityHashMap<LogEntry, Boolean>()
    private val canvasFolder = CanvasFolder()
    private var canvasFoldedFor: List<LogEntry>? = null
    private var canvasFoldedVersion = 0
    private val collapsedJson = IdentityHashMap<LogEntry, MutableSet<Int>>()
    private var foldVersion = 0
    private var foldBypassForSearch = false

    val canvasMode = false
    /** Whether the active renderer has any rows to show. */
    val hasVisibleRows: Boolean
        get() =
            if (canvasMode) canvasItems.isNotEmpty() else visibleRows.isNotEmpty()
    var bufferBytes: Long by mutableStateOf(0L)
    var bufferLines: Int by mutableStateOf(0)

    /** Whether multi-line traces/blocks fold to one line. */
    var foldStacks: Boolean by mutableStateOf(true)

    /** Auto-expand inline JSON values in place. */
    var autoExpandJson: Boolean by mutableStateOf(false)

    /** Auto-expand inline URLs. */
    var autoExpandUrls: Boolean by mutableStateOf(false)

    /** Rows for the canvas renderer. */
    var canvasRows: List<LogEntry> by mutableStateOf(emptyList())

    /** Folded visual items for the canvas renderer. */
    var canvasItems: List<CanvasItem> by mutableStateOf(emptyList())

    /** Canvas character size in sp. */
    @Volatile
    var canvasCharSp: Float =
        0f

    /**
     * Render the newest pending state — only if we are live (not paused, not
     * actively selecting). The heavy work runs on the worker scope's context.
     * If the filter or process selection changed meanwhile, the state is queued
     * again for the next flush.
     *
     * @return false if nothing was pending or rendering is held, true otherwise.
     */
    private suspend fun flushPendingRender(): Boolean {
        val snapshot = pendingState ?: return false
        if (paused || selecting) return false
        pendingState = null
        val filter = filterCriteria(query)
        val rows = snapshot.visibleLogs
        latestSnapshot = rows
        hasReceivedAnyLogs = rows.isNotEmpty()
        if (bufferLines != rows.size) bufferLines = rows.size
        snapshot.selectedDevice?.let { selectedDevice = it }
        val currentSelection = selectedProcess
        val currentAllProcesses = allProcesses
        val crashDirty = Ref.BooleanRef()
        val result =
            withContext(workerScope.coroutineContext) {
                renderInBackground(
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
            if (pendingState == null) pendingState = snapshot
            return true
        }
        if (crashDirty.element) {
            val groups = crashTracker.groups()
            val freshThreshold = 15_000L
            val fresh = groups.firstOrNull { System.currentTimeMillis() - it.lastSeen < freshThreshold }
            val grew = groups.sumOf { it.count } > crashGroups.sumOf { it.count }
            crashGroups = groups
            if (fresh != null && grew) {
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
        visibleRows = renderRows(result.rows)
        return true
    }

    /**
     * How many rows in the latest snapshot match a candidate query, narrowed to
     * the selected process the same way the list is.
     */
    fun countMatches(historyQuery: String): Int {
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
        val filter = filterCriteria(query)
        val filtered = filterEngine.filter(latestSnapshot, filter)
        val rows = if (selectedProcess.all) filtered else filtered.filter { selectedProcess.matches(it) }
        visibleRows = renderRows(rows)
    }

    /** Move [step] presets along [BUFFER_OPTIONS] from the one nearest the current size. */
    fun adjustBuffer(step: Int) {
        val options = BUFFER_OPTIONS
        val idx = options.indices.minByOrNull {
            kotlin.math.abs(options[it] - bufferBytes)
        } ?: 0
        val next = options[(idx + step).coerceIn(0, options.lastIndex)]
        if (next == bufferBytes) return
        bufferBytes = next
        controller?.onAction(LogcatAction.SetBufferSize(next))
    }

    /** Re-fold only when the rows or the fold state changed. */
    private fun refoldCanvas() {
        val rows = canvasRows
        if (canvasFoldedFor === rows && canvasFoldedVersion == foldVersion) {
            return
        }
        canvasItems =
            canvasFolder.fold(
                entries = rows,
                foldStacks = foldStacks && !foldBypassForSearch,
                isExpanded = { it in expandedEntries },
                hasExpandedStacks = expandedEntries.isNotEmpty(),
                autoExpandJson = autoExpandJson,
                autoExpandUrls = autoExpandUrls,
                collapsedJsonFor = { collapsedJson[it] }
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
        if (openIdx < 0 || closeIdx < 0) return
        if (collapsedJson.size >= 500) collapsedJson.clear()
        val set = collapsedJson.getOrPut(item.entry) { HashSet() }
        if (!set.remove(openIdx)) set.add(openIdx)
        if (set.isEmpty()) collapsedJson.remove(item.entry)
        foldVersion++
        refoldCanvas()
    }

    /** Toggle a canvas-mode multi-line item between folded and expanded. */
    fun toggleCanvasExpanded(item: CanvasItem) {
        val entry = item.entry
        if (expandedEntries.remove(entry) == null) {
            if (expandedEntries.size >= 500) expandedEntries.clear()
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

    companion object {
        /** Buffer presets (bytes), smallest → largest. */
        val BUFFER_OPTIONS =
            listOf(
                256L * 1024,
                1L * 1024 * 1024,
                4L * 1024 * 1024,
                8L * 1024 * 1024,
                16L * 1024 * 1024,
                64L * 1024 * 1024
            )
    }
}
