/*
 * Runs one logcat view: a coroutine started by select collects ADB entries into a lock-free queue,
 * and the pump loop started by start drains that queue every tick into a buffer guarded by lock.
 * Each drain either refilters the whole buffer or filters only the new lines, depending on the
 * refilter flag. That flag is raised by query, match-case, `mine` package and buffer changes, and
 * cleared inside the lock. The UI reads only Compose snapshot state (visible, totalCount, known,
 * crashes, bookmarks, status). start must run once. Live views also track the device list and the
 * foreground app, while frozen views receive their lines through showSession.
 */
package com.elsatix.logcactus.plugin

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import com.android.tools.idea.logcat.standalone.core.LogEntry
import com.android.tools.idea.logcat.standalone.core.LogLevel
import com.android.tools.idea.logcat.standalone.core.LogQueryMatcher
import com.android.tools.idea.logcat.standalone.core.LogcatFilterCriteria
import com.android.tools.idea.logcat.standalone.core.LogcatFilterEngine
import com.elsatix.logcactus.plugin.adb.AdbClient
import com.elsatix.logcactus.plugin.adb.AdbDevice
import com.elsatix.logcactus.plugin.ui.KnownValues
import com.elsatix.logcactus.presentation.logcat.BugReport
import com.elsatix.logcactus.presentation.logcat.CrashGroup
import com.elsatix.logcactus.presentation.logcat.CrashTracker
import com.elsatix.logcactus.standalone.DeviceInfoCollector
import com.elsatix.logcactus.standalone.ForegroundAppParser
import com.elsatix.logcactus.standalone.ForegroundAppTracker
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.TreeSet
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One logcat view: its own ADB stream, filtering and buffer, independent of any other session.
 * [onChangedHook] lets the hosting tool window react when the selected device or the query changes.
 */
class LogcatSession(
    project: Project,
    private val scope: CoroutineScope,
    private val options: ViewOptions,
    private val monitor: DeviceMonitor,
    initialQuery: String = "",
    /**
     * Serial of the device this view prefers when the device list is applied in [applyDevices].
     */
    private val preferredSerial: String? = null,
    /**
     * False for a frozen snapshot view (a captured log or a saved session): it never opens its
     * own ADB stream and does not follow the device's foreground app, so only the entries it is
     * given via [showSession] are shown.
     */
    private val live: Boolean = true,
) : Disposable {

    private val log = logger<LogcatSession>()
    /**
     * Used for the per-device logcat stream in select and for clearing the device log in clear.
     */
    private val adb = AdbClient(project)
    private val engine = LogcatFilterEngine()
    /**
     * Fed the whole buffer whenever a drain brings new lines; its groups are republished into
     * crashes.
     */
    private val crashTracker = CrashTracker()

    /**
     * Called when the selected device or the query changes.
     */
    var onChangedHook: () -> Unit = {}

    /**
     * Changed only through select, which also resets the buffer and reopens the stream.
     */
    var selected: AdbDevice? by mutableStateOf(null); private set
    /**
     * Fixed minimum level: it goes into the filter criteria, the trim matcher and the bug report.
     */
    val level: String = "VERBOSE"
    var query: String by mutableStateOf(initialQuery); private set
    var paused: Boolean by mutableStateOf(false); private set
    /**
     * Null while the stream is running normally; it is set when the stream ends or fails, or when
     * a live view shows a saved session.
     */
    var status: String? by mutableStateOf(null); private set

    /**
     * The filtered rows the UI shows, capped at bufferLines by drain.
     */
    var visible: List<LogEntry> by mutableStateOf(emptyList()); private set
    /**
     * Size of the whole buffer, including lines the filter hides.
     */
    var totalCount: Int by mutableStateOf(0); private set
    var known: KnownValues by mutableStateOf(KnownValues()); private set

    /**
     * Case-insensitive sorted sets, so "Foo" and "foo" count once and the known lists come out
     * sorted; they are touched only under lock.
     */
    private val tagSet = TreeSet(String.CASE_INSENSITIVE_ORDER)
    private val packageSet = TreeSet(String.CASE_INSENSITIVE_ORDER)
    private val processSet = TreeSet(String.CASE_INSENSITIVE_ORDER)

    /**
     * Pinned entries. This is deliberately weaker than filtering: the full buffer stays
     * visible, the starred lines just get marked and can be jumped between. That is the whole
     * point of a bookmark as opposed to a `package:mine` query — you keep the surrounding
     * context.
     */
    var bookmarks: Set<LogEntry> by mutableStateOf(emptySet()); private set

    /** Crash groups reported by [CrashTracker]. */
    var crashes: List<CrashGroup> by mutableStateOf(emptyList()); private set

    /**
     * Guards buffer, the three known-value sets and the crash tracker feed, because drain runs on
     * Dispatchers.Default while the other methods run on their callers' threads.
     */
    private val lock = Any()
    private val buffer = ArrayList<LogEntry>()

    /**
     * Lines arriving from ADB. [ConcurrentLinkedQueue.add] is a plain enqueue with no lock
     * taken, so the stream never waits on the drain.
     */
    private val pending = ConcurrentLinkedQueue<LogEntry>()

    /**
     * The current ADB collection; select replaces it, and showSession and dispose cancel it.
     */
    private var streamJob: Job? = null
    /**
     * Keeps a second start call from launching a second pump loop.
     */
    private var started = false

    /**
     * Set when the query, match case, `mine` package or the whole buffer changes. The next drain
     * then refilters the whole buffer instead of only the newly arrived lines.
     */
    @Volatile
    private var refilter = true

    /** Last applied match-case, so a change can be detected on the next tick. */
    @Volatile
    private var appliedMatchCase = options.matchCase

    val devices: List<AdbDevice> get() = monitor.devices

    /**
     * Read from the shared options on every use, so a changed limit takes effect on the next
     * drain.
     */
    private val bufferLines: Int get() = options.bufferLines
    /** True when the query contains `package:mine` or `app:mine`. */
    val mineActive: Boolean get() = MINE_IN_QUERY.containsMatchIn(query)

    /**
     * Package this view is (or will be) pinned to; empty while it is not yet known. Installed by
     * [followForegroundApp] and read by [drain] through the `package:mine` placeholder.
     */
    var minePackage: String by mutableStateOf("")
        private set

    /**
     * Whether the user has pinned [minePackage]. A pinned view no longer follows the foreground
     * app as it changes ([toggleMinePin]).
     */
    var minePinned: Boolean by mutableStateOf(false)
        private set

    /**
     * Display settings are passed straight through from the shared options, so every view using
     * those options sees the same values.
     */
    val softWrap: Boolean get() = options.softWrap
    val foldStacks: Boolean get() = options.foldStacks
    val autoExpandJson: Boolean get() = options.autoExpandJson
    val autoExpandUrls: Boolean get() = options.autoExpandUrls
    val hideRepeatedTags: Boolean get() = options.hideRepeatedTags
    val showTimestamp: Boolean get() = options.showTimestamp
    val showPid: Boolean get() = options.showPid
    val showTag: Boolean get() = options.showTag
    val showPackage: Boolean get() = options.showPackage
    val showLevel: Boolean get() = options.showLevel
    val timestampFormat: String get() = options.timestampFormat
    val tagWidth: Int get() = options.tagWidth
    val packageWidth: Int get() = options.packageWidth
    val history: List<String> get() = options.history
    val favorites: Set<String> get() = options.favorites
    val matchCase: Boolean get() = options.matchCase

    fun start() {
        if (started) return
        started = true
        // The pump runs for frozen views too, because showSession relies on it to filter the
        // loaded entries.
        scope.launch { pump() }
        // A frozen snapshot view has no live source: it gets its lines from showSession() instead,
        // so it neither starts the device monitor nor follows the foreground app.
        if (!live) return
        monitor.ensureStarted()
        scope.launch {
            // snapshotFlow emits again whenever the Compose state read by monitor.devices changes,
            // so every device-list update goes through applyDevices.
            snapshotFlow { monitor.devices }.collect { applyDevices(it) }
        }
        scope.launch { followForegroundApp() }
    }

    /**
     * Keeps `package:mine` pointed at the app that is in the foreground on the selected device.
     *
     * It only asks the device while the query actually contains `package:mine` and the view is
     * not pinned.
     */
    private suspend fun followForegroundApp() {
        val tracker = ForegroundAppTracker()
        while (true) {
            // The delay comes first, so the first check happens one poll period after start, and
            // each continue waits a full period.
            delay(FOREGROUND_POLL_MS)
            val serial = selected?.serial ?: continue
            if (!mineActive || minePinned) continue
            // The device query runs on the IO dispatcher; a null result leaves the current package
            // in place.
            val pkg = withContext(Dispatchers.IO) { tracker.current(serial) } ?: continue

            if (pkg == minePackage) continue

            // A system shell is not taken as the app; the pin may also have been set meanwhile.
            if (ForegroundAppParser.isSystemShell(pkg) || minePinned) continue
            minePackage = pkg
            // Raising refilter makes the next drain rebuild visible against the new package.
            refilter = true
        }
    }

    /**
     * For example, if selected A is still listed but offline and preferred B is online, the view
     * switches to B. If A has vanished and there is no preferred device, the first online device
     * is chosen, or null when none is online.
     */
    private fun applyDevices(found: List<AdbDevice>) {
        val current = selected
        val preferred = preferredSerial?.let { wanted ->
            found.firstOrNull { it.serial == wanted && it.online }
        }
        // The current device is still present in the list.
        if (current != null && !found.none { it.serial == current.serial }) {
            // The selected device is still listed; switch only when it is offline and the
            // preferred one is online.
            if (!current.online && preferred != null) select(preferred)
            return
        }

        // Nothing selected yet, or whatever was selected is no longer there.
        val next = preferred ?: found.firstOrNull { it.online }
        // Reselecting the same serial is skipped, since select would clear the buffer and reopen
        // the stream.
        if (next?.serial != current?.serial) select(next)
    }

    /**
     * The order matters: reset the pin, publish the selection and notify, cancel the old stream,
     * clear the buffer, and only then open the new stream. Reselecting the same serial (restart)
     * keeps the pin.
     */
    fun select(device: AdbDevice?) {
        // A different device is a different application, so the pin does not carry across.
        if (device?.serial != selected?.serial) {
            minePackage = ""
            minePinned = false
        }
        selected = device
        onChangedHook()
        streamJob?.cancel()
        clearBuffer()
        status = null

        // A null or offline device leaves the view empty with no stream.
        if (device == null || !device.online) return

        streamJob = scope.launch {
            try {
                adb.logcat(device.serial).collect { pending.add(it) }
                // Reached only when the flow completes normally.
                status = "Stream ended — the device was disconnected or adb stopped"
            } catch (cancelled: CancellationException) {
                // Rethrown so that a cancel from select, showSession or dispose is not reported as
                // a stream failure.
                throw cancelled
            } catch (e: Exception) {
                log.warn("logcat stream failed", e)
                status = "Stream failed: ${e.message ?: e.javaClass.simpleName}"
            }
        }
    }

    /**
     * Drains the feed on a fixed timer rather than once per line.
     */
    private suspend fun pump() {
        while (true) {
            delay(TICK_MS)

            // Match case may be changed through the shared options.
            if (options.matchCase != appliedMatchCase) {
                appliedMatchCase = options.matchCase
                refilter = true
            }

            // Bounded so a paused view cannot grow without limit.
            while (pending.size > MAX_ENTRIES) pending.poll()
            // A paused view still drains when refilter is set, so a query change re-filters the
            // existing buffer without taking new lines.
            if (paused && !refilter) continue

            withContext(Dispatchers.Default) { drain() }
        }
    }

    private fun drain() {
        val added = ArrayList<LogEntry>()
        // While paused, lines stay queued, held at most at MAX_ENTRIES by pump.
        if (!paused) {
            while (true) {
                val entry = pending.poll() ?: break
                added += entry
            }
        }
        var newVisible: List<LogEntry> = emptyList()
        synchronized(lock) {
            // This return leaves drain itself, so visible is not reassigned when nothing changed.
            if (added.isEmpty() && !refilter) return
            // refilter is read and cleared together under the lock, before the criteria are
            // snapshotted; a change raised after this point is handled on the next tick.
            val refilterAll = refilter
            refilter = false
            // Snapshotted once per drain; the third argument (regex) is always off here.
            val criteria = LogcatFilterCriteria(level, query, false, options.matchCase, minePackage)
            buffer += added

            var metadataChanged = false

            // The known tags, packages and processes are capped at MAX_KNOWN each.
            for (entry in added) {
                // The size is checked before the add, so once a set holds MAX_KNOWN values, new
                // values are ignored.
                if (tagSet.size < MAX_KNOWN && tagSet.add(entry.tag)) metadataChanged = true
                if (entry.packageName.isNotBlank() && packageSet.size < MAX_KNOWN && packageSet.add(entry.packageName)) metadataChanged = true
                if (entry.processName.isNotBlank() && processSet.size < MAX_KNOWN && processSet.add(entry.processName)) metadataChanged = true
            }
            // New lists are published only when a set actually grew.
            if (metadataChanged) known = KnownValues(tagSet.toList(), packageSet.toList(), processSet.toList())

            if (buffer.size > bufferLines) trimBuffer(criteria)

            // Every buffered line is fed, matched or not. The engine decides what is displayed;
            // the tracker only groups.
            if (added.isNotEmpty() && crashTracker.feed(buffer)) crashes = crashTracker.groups()
            // A refilter rebuilds visible from the whole buffer; otherwise only the newly added
            // lines are filtered and appended to the current rows.
            newVisible = if (refilterAll) engine.filter(buffer, criteria) else visible + engine.filter(added, criteria)
            totalCount = buffer.size
        }
        // For example, with bufferLines 10,000 and 10,050 matches, the 10,000 newest are kept.
        visible = if (newVisible.size > bufferLines) newVisible.takeLast(bufferLines) else newVisible
    }

    /**
     * Drops lines down to [CLEANED_BUFFER_RATIO] of the limit: first, oldest first, the lines the
     * current level and query would hide, and only if that is not enough, the oldest of the rest.
     */
    private fun trimBuffer(criteria: LogcatFilterCriteria) {
        // For example, a limit of 10,000 gives a target of 9,000.
        val target = (bufferLines * CLEANED_BUFFER_RATIO).toInt()
        // Built from the same fields as the drain criteria, so the trim judges lines exactly as
        // the filter does.
        val matcher = LogQueryMatcher(criteria.query, criteria.isRegex, criteria.isCaseSensitive, criteria.minePackage)
        // A true flag means the line is kept; clearing a flag drops the line.
        val keep = BooleanArray(buffer.size) { true }
        var remaining = buffer.size
        for (i in buffer.indices) {
            if (remaining <= target) break
            val entry = buffer[i]
            // First pass, oldest first: for example, 10,005 lines with 300 hidden drops all 300
            // hidden lines, leaving 9,705.
            if (!LogLevel.isAtLeast(entry.level, criteria.minLevel) || !matcher.matches(entry)) {
                keep[i] = false
                remaining--
            }
        }
        // Second pass: drops the oldest kept lines until the target is met, here 705 more, leaving
        // 9,000.
        for (i in buffer.indices) {
            if (remaining <= target) break
            if (keep[i]) {
                keep[i] = false
                remaining--
            }
        }
        // Survivors keep their order, and the same list instance is refilled in place.
        val survivors = ArrayList<LogEntry>(remaining)
        for (i in buffer.indices) if (keep[i]) survivors += buffer[i]
        buffer.clear()
        buffer.addAll(survivors)
    }

    private fun clearBuffer() {
        synchronized(lock) {
            buffer.clear()
            pending.clear()
            crashTracker.clear()
            tagSet.clear(); packageSet.clear(); processSet.clear()
            // Forces the next drain to rebuild from the empty buffer rather than append to stale
            // rows.
            refilter = true
        }
        visible = emptyList()
        totalCount = 0

        // Pins point at lines that no longer exist; leaving them would offer to jump to nothing.
        bookmarks = emptySet()
        crashes = emptyList()

        // The known values come from the buffer, so a fresh buffer starts without them.
        known = KnownValues()
    }

    /**
     * The serial is captured first; the local buffer is cleared at once, and the device log is
     * cleared asynchronously.
     */
    fun clear() {
        val serial = selected?.serial
        clearBuffer()
        if (serial != null) scope.launch { adb.clear(serial) }
    }

    fun toggleMatchCase() {
        // pump also detects the change through appliedMatchCase; raising the flag here makes the
        // refilter certain either way.
        options.applyMatchCase(!options.matchCase)
        refilter = true
    }

    // These only update state — history is recorded on commit, not per keystroke, otherwise every
    // character typed would land in the list
    fun updateQuery(value: String) {
        // An unchanged value triggers neither a refilter nor the hook.
        if (value != query) {
            query = value
            refilter = true

            onChangedHook()
        }
    }

    /**
     * Pins to `mine` when it is floating, releases it when it is pinned — and does nothing while
     * there is no package to pin to.
     */
    fun toggleMinePin() {
        if (minePackage.isBlank()) return
        minePinned = !minePinned
    }

    fun commitQueryToHistory() { options.commitToHistory(query) }
    fun toggleFavorite(q: String) { options.toggleFavorite(q) }
    fun removeFromHistory(q: String) { options.removeFromHistory(q) }
    fun togglePause() { paused = !paused }
    /**
     * Reselecting the same device clears the buffer and reopens its stream while keeping the pin;
     * a frozen view ignores the call.
     */
    fun restart() { if (live) select(selected) }

    fun toggleBookmark(entry: LogEntry) {
        // A new set is assigned each time so the Compose state registers the change.
        bookmarks = if (entry in bookmarks) bookmarks - entry else bookmarks + entry
    }

    fun clearBookmarks() { bookmarks = emptySet() }

    /**
     * The bookmark before or after [from], wrapping at the ends. `from` is the row that is
     * currently selected; passing `-1` with [forward] jumps to the first bookmark.
     */
    fun neighbourBookmark(rows: List<LogEntry>, from: Int, forward: Boolean): LogEntry? {
        if (rows.isEmpty() || bookmarks.isEmpty()) return null
        val size = rows.size
        for (step in 1..size) {
            // mod keeps the index non-negative: with 5 rows, going forward from 4 gives 0, forward
            // from -1 gives 0, and going back from 0 gives 4. The last step returns to from
            // itself, so a lone bookmark on the current row is still found.
            val index = if (forward) (from + step).mod(size) else (from - step).mod(size)
            if (rows[index] in bookmarks) return rows[index]
        }
        return null
    }

    /**
     * Builds a bug report on the IO dispatcher: device info, the version of the busiest package
     * in [lines], the current query and level, and the lines themselves. [texts] are used as the
     * report lines when given; otherwise [lines] are rendered with [format].
     */
    suspend fun bugReport(
        lines: List<LogEntry>,
        source: String,
        texts: List<String>? = null,
    ): String = withContext(Dispatchers.IO) {
        val serial = selected?.serial
        val collector = DeviceInfoCollector()
        val device = serial?.let(collector::device)
        // Blank package names are ignored. For example, counts {a: 40, b: 12} make a the target;
        // on a tie, maxByOrNull keeps the first maximum it meets.
        val target = lines.groupingBy { it.packageName }.eachCount()
            .filterKeys { it.isNotBlank() }
            .maxByOrNull { it.value }?.key
        // App details are collected only when both a device and a package are known.
        val app = if (serial != null && target != null) collector.app(serial, target) else null

        BugReport.build(
            ZonedDateTime.now(),
            device,
            app,
            query,
            level,
            texts ?: lines.map { format(it) },
            source,
        )
    }

    /** A copy of the whole buffer, taken under the lock. */
    fun bufferSnapshot(): List<LogEntry> = synchronized(lock) { ArrayList(buffer) }

    /**
     * Puts a saved capture on this view in place of the live stream.
     */
    fun showSession(entries: List<LogEntry>, name: String) {
        // The stream is stopped before loading so that no live lines get mixed into the capture;
        // the selected device stays as it was.
        streamJob?.cancel()
        clearBuffer()
        synchronized(lock) {
            buffer += entries
            refilter = true
        }
        // totalCount is updated at once, while visible fills on the next pump tick through the
        // refilter.
        totalCount = entries.size
        status = if (live) "Session: $name (${entries.size} lines) — press Restart to return to the live log" else null
    }

    override fun dispose() {
        streamJob?.cancel()
        // Cancelling the shared scope also stops the pump, the device collection and
        // followForegroundApp.
        scope.cancel()
    }

    companion object {
        private const val TICK_MS = 100L
        private const val DEVICE_POLL_MS = 3_000L
        private const val FOREGROUND_POLL_MS = 1_500L
        /**
         * Matches "package:mine", "APP:Mine" or "app:mine other". The lookahead rejects
         * "package:minefield" and "package:mine.x", and \b rejects "subpackage:mine".
         */
        private val MINE_IN_QUERY = Regex("""\b(package|app):mine(?![\w.])""", RegexOption.IGNORE_CASE)

        private const val MAX_KNOWN = 1_000
        /**
         * Upper bound on queued, not-yet-drained lines, enforced in pump.
         */
        const val MAX_ENTRIES = 50_000
        // Trimming brings the buffer down to 90% of its limit.
        private const val CLEANED_BUFFER_RATIO = 0.9
        /**
         * Every level name except UNKNOWN, in enum order.
         */
        val LEVELS: List<String> = LogLevel.entries.filter { it != LogLevel.UNKNOWN }.map(LogLevel::name)

        /** Renders an entry as a plain logcat line, with the timestamp in the local time zone. */
        fun format(e: LogEntry): String {
            // The output has the shape "MM-dd HH:mm:ss.SSS L/tag(pid): message", with no year, and
            // the pattern is rebuilt on every call.
            val t = DateTimeFormatter.ofPattern("MM-dd HH:mm:ss.SSS").format(Instant.ofEpochMilli(e.timestamp).atZone(ZoneId.systemDefault()))
            return "$t ${LogLevel.fromString(e.level).shortName}/${e.tag}(${e.pid}): ${e.message}"
        }
    }
}
