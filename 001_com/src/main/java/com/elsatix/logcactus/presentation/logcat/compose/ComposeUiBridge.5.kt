package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.android.tools.idea.logcat.standalone.core.LogEntry
import com.android.tools.idea.logcat.standalone.core.UiHost
import com.elsatix.logcactus.presentation.logcat.BugReport
import com.elsatix.logcactus.presentation.logcat.CanvasItem
import com.elsatix.logcactus.presentation.logcat.CrashGroup
import com.elsatix.logcactus.presentation.logcat.RenderedLine
import com.elsatix.logcactus.presentation.logcat.StackFolder
import com.elsatix.logcactus.standalone.DeviceInfoCollector
import com.elsatix.logcactus.standalone.ForegroundAppParser
import com.elsatix.logcactus.standalone.ForegroundAppTracker
import java.net.URLEncoder
import java.time.ZonedDateTime
import java.util.Collections
import java.util.IdentityHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class ComposeUiBridge(private var linkOpener: (String) -> Unit) : UiHost {
  private val uiScope: CoroutineScope

  private var noticeJob: Job? = null

  /** Shows [text] for [durationMs] milliseconds, optionally with an [action]. */
  fun showNotice(text: String, durationMs: Long = 2500, action: NoticeAction? = null) {
    notice = text
    noticeAction = action
    noticeJob?.cancel()
    noticeJob = uiScope.launch {
      delay(durationMs)
      noticeAction = null
      notice = ""
    }
  }

  /** Buffer snapshot the bug report is built from. */
  private var latestSnapshot: List<LogEntry> = emptyList()

  fun bufferEntries(): List<LogEntry> = latestSnapshot

  private val foregroundTracker: ForegroundAppTracker

  private val deviceInfoCollector: DeviceInfoCollector

  /** Known app of the current view: the followed package when active, else the selected process. */
  private fun knownPackage(): String =
    (if (mineActive) followedPackage else "").ifBlank { selectedProcess.packageName }

  /** Names the acted-on app for menu hints: package, else what is on screen. */
  fun actionTargetLabel(): String = knownPackage().ifBlank { "the app on screen" }

  /** Explicit selection wins; otherwise asks what the device is showing right now. */
  private fun resolvePackage(serial: String?, known: String): String {
    if (known.isNotBlank()) return known
    val onDevice = serial?.let { foregroundTracker.current(it) } ?: return ""
    return onDevice.takeIf { !ForegroundAppParser.isSystemShell(it) }.orEmpty()
  }

  private val canvasMode: Boolean

  var canvasScrollRequest: CanvasScroll? by mutableStateOf(null)

  /** Top canvas row index, used for bookmark jumping. */
  @Volatile var canvasTopIndex: Int = 0

  /** Current canvas text selection. */
  var canvasSelectionText: () -> String = { "" }

  /** Plain text lines in the canvas viewport. */
  var canvasVisibleLines: () -> List<String> = { emptyList() }

  /** A bookmarked [entry] with its flattened [text]. */
  class Bookmark(val entry: LogEntry, val text: String)

  /** Scroll target for the canvas. */
  class CanvasScroll(val entry: LogEntry, val item: CanvasItem? = null)

  /** Moves forward or backward through bookmarked rows in the visible order. */
  fun findBookmarkRow(fromIndex: Int, forward: Boolean): Int {
    val rows = visibleRows
    if (rows.isEmpty() || bookmarks.isEmpty()) return -1
    // Matches entries by identity, not equality.
    val marked = Collections.newSetFromMap(
      IdentityHashMap<LogEntry, Boolean>(),
    )
    bookmarks.forEach { marked.add(it.entry) }
    val n = rows.size
    for (step in 1..n) {
      val index = if (forward) (fromIndex + step).mod(n) else (fromIndex - step).mod(n)
      if (rows[index].entry in marked) return index
    }
    return -1
  }

  /** Moves forward or backward through bookmarked canvas rows. */
  fun jumpToBookmarkCanvas(forward: Boolean) {
    val items = canvasItems
    if (bookmarks.isEmpty() || items.isEmpty()) {
      return showNotice("No bookmarks: click a level badge to add one")
    }
    val n = items.size
    val from = canvasTopIndex.coerceIn(0, n - 1)
    for (step in 1..n) {
      val index = if (forward) (from + step).mod(n) else (from - step).mod(n)
      val item = items[index]
      // Detail rows are never jump targets.
      if (item.kind != CanvasItem.Kind.DETAIL && bookmarks.any { item.covers(it.entry) }) {
        canvasScrollRequest = CanvasScroll(item.entry)
        return
      }
    }
    showNotice("Bookmarks are outside the current filter")
  }

  /** Scrolls the open canvas to [group]'s crashing line. */
  fun jumpToCrashCanvas(group: CrashGroup) {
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
      rows.subList((index - 25).coerceAtLeast(0), (index + 25 + 1).coerceAtMost(rows.size))
        .map { formatForCanvas(it).text }
    }
    launchReport(lines, "around selected line", copy)
  }

  /** Copies the bookmarked lines in order; filters do not hide them because each keeps its full text. */
  fun copyBugReportFromBookmarks(copy: (String) -> Unit) {
    val lines = bookmarks.sortedBy { it.text }.map(Bookmark::text)
    if (lines.isEmpty()) showNotice("No bookmarks: click a level badge to add one")
    else launchReport(lines, "bookmarked", copy)
  }

  fun clearBookmarks() { bookmarks = emptyList() }

  class NoticeAction(val label: String, val run: () -> Unit)

  var noticeAction: NoticeAction? by mutableStateOf(null)

  fun copyBugReport(around: RenderedLine? = null, copy: (String) -> Unit) {
    val rows = visibleRows
    val (lines, source) = when {
      canvasMode && around == null -> {
        val selected = canvasSelectionText().lines().filter(String::isNotBlank)
        if (selected.isNotEmpty()) selected to "selection"
        else canvasVisibleLines() to "visible lines"
      }
      around != null -> {
        val index = rows.indexOfFirst { it.entry === around.entry }
          .let { if (it < 0) rows.indexOf(around) else it }
        val from = (index - 25).coerceAtLeast(0)
        val to = (index + 25 + 1).coerceAtMost(rows.size)
        val selected = if (index < 0) listOf(around.text.text)
        else StackFolder.plainLines(rows.subList(from, to))
        selected to "around selected line"
      }
      bookmarks.isNotEmpty() -> bookmarks.map { it.text } to "bookmarked"
      else -> {
        if (canvasMode) canvasRows.takeLast(200).map { formatForCanvas(it).text } to "last visible"
        else StackFolder.plainLines(rows.takeLast(200)) to "last visible"
      }
    }
    if (lines.isEmpty()) showNotice("Nothing to copy: no visible log lines")
    else launchReport(lines, source, copy)
  }

  /** Reads the view settings here, then builds the report off the UI thread and hands it to [copy]. */
  private fun launchReport(
    lines: List<String>,
    source: String,
    copy: (String) -> Unit,
    knownOverride: String? = null,
  ) {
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

  private fun buildReportText(
    serial: String?,
    minLevel: String,
    filter: String,
    known: String,
    lines: List<String>,
    source: String,
  ): String {
    val device = serial?.let { deviceInfoCollector.device(it) }
    val pkg = resolvePackage(serial, known)
    val app = if (serial != null && pkg.isNotBlank()) deviceInfoCollector.app(serial, pkg) else null
    return BugReport.build(ZonedDateTime.now(), device, app, filter, minLevel, lines, source)
  }

  /** Builds the report text synchronously; the view settings are read on the Swing thread. */
  fun bugReportText(lines: List<String>, source: String): String {
    val (serial, lvl, q, known) = runOnSwing {
      Quad(selectedDevice?.id, level, query, knownPackage())
    }
    return buildReportText(serial, lvl, q, known, lines, source)
  }

  fun searchGoogle(query: String) {
    linkOpener("https://www.google.com/search?q=" + URLEncoder.encode(query, "UTF-8"))
  }
}
