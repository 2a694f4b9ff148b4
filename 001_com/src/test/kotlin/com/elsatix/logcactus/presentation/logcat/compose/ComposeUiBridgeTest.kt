/*
 * Drives a ComposeUiBridge end to end. Each test writes `logcat -v long` records to the file named
 * by LOGCACTUS_ADB_LOGCAT, builds a bridge and a LogcatSessionController over an
 * AdbLogStreamGateway, binds them, starts the stream, and then polls until the entries reach the
 * canvas. Every read or write of bridge state goes through onEdt, which runs a block on
 * Dispatchers.Swing and blocks the test thread until the block returns. Cleanups registered during
 * setup run newest first after each test. tearDown then deletes the log file and runs `adb
 * disconnect`, so a later test sees neither this test's records nor its network device.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.android.tools.idea.logcat.standalone.core.LogEntry
import com.android.tools.idea.logcat.standalone.core.LogcatSessionController
import com.elsatix.logcactus.infrastructure.logcat.FileQueryHistoryRepository
import com.elsatix.logcactus.presentation.logcat.CanvasItem.Kind
import com.elsatix.logcactus.presentation.logcat.CrashKind
import com.elsatix.logcactus.presentation.logcat.StackFolder
import com.elsatix.logcactus.standalone.AdbDeviceCatalog
import com.elsatix.logcactus.standalone.AdbLogStreamGateway
import com.elsatix.logcactus.standalone.FilePreferencesStore
import com.elsatix.logcactus.standalone.SessionFile
import com.elsatix.logcactus.standalone.SimpleDeviceProvider
import com.elsatix.logcactus.standalone.ViewSettingsStore
import com.elsatix.logcactus.standalone.WifiAdb
import java.io.File
import java.nio.file.Path
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.swing.Swing
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.io.TempDir
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.test.fail

/** The bridge joined as the program's createTab() joins it, over the adb stand-in (stubs/adb). */
class ComposeUiBridgeTest {
    /**
     * JUnit makes a fresh directory for each test, so the view-settings, preferences and session
     * files written here never carry over to another test.
     */
    @TempDir lateinit var dir: Path
    /**
     * This is the file the adb used by these tests reads as its logcat output. File(null) throws
     * NullPointerException, so if the environment variable is missing, constructing the test class
     * fails.
     */
    private val logFile = File(System.getenv("LOGCACTUS_ADB_LOGCAT"))
    /**
     * Setup code appends to this list, and tearDown runs it in reverse. For example, newBridge
     * adds dispose and then start adds controller.stop, so the controller stops before its bridge
     * is disposed.
     */
    private val cleanups = ArrayList<() -> Unit>()
    /**
     * Every record's timestamp is base plus its offset. For example, rec(10, …) is stamped 19.99 s
     * before the test instance was created.
     */
    private val base = LocalDateTime.now().minusSeconds(20)

    /**
     * The property is set before any bridge is built, so AWT code it reaches runs in headless
     * mode.
     */
    init { System.setProperty("java.awt.headless", "true") }

    @AfterEach
    fun tearDown() {
        // runCatching keeps one failing cleanup from skipping the rest. asReversed gives
        // last-registered-first order.
        cleanups.asReversed().forEach { runCatching(it) }
        // The log file is removed so the next start() with no records does not replay this test's
        // lines.
        logFile.delete()
        disconnectAll()
    }

    /** One `logcat -v long` record [ms] after [base]: its header, then one message per line. */
    private fun rec(ms: Long, pid: Int, level: Char, tag: String, vararg lines: String) =
        "[ ${STAMP.format(base.plusNanos(ms * 1_000_000))}  $pid: $pid $level/$tag ]\n${lines.joinToString("\n")}\n\n"

    /**
     * This builds one fatal record of seven message lines: three header lines, the exception line,
     * and four `at` frames. With one more one-line record, streamed(8, …) counts 7 + 1 rows.
     */
    private fun crash(ms: Long) = rec(
        ms, 4321, 'E', "AndroidRuntime", "FATAL EXCEPTION: main", "Process: com.example.app, PID: 4321",
        "java.lang.IllegalStateException: boom", "\tat com.example.app.MainActivity.onCreate(MainActivity.kt:42)",
        "\tat android.app.A.a(A.java:1)", "\tat android.app.B.b(B.java:2)", "\tat android.os.C.c(C.java:3)",
    )

    /**
     * runBlocking parks the calling thread until the Swing dispatcher has run the block, so the
     * returned value reflects event-thread state. Every caller here is on the test thread.
     */
    private fun <T> onEdt(block: () -> T): T = runBlocking(Dispatchers.Swing) { block() }

    /**
     * The condition is re-evaluated on the event thread every 25 ms. The test fails once 10 s pass
     * without it holding.
     */
    private fun until(what: String, cond: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!onEdt(cond)) {
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for $what")
            Thread.sleep(25)
        }
    }

    /**
     * This is the emulator serial that device-selection assertions compare against.
     */
    private fun provider() = SimpleDeviceProvider("emulator-5554", "Pixel_7 (emulator-5554)")

    /**
     * The bridge is built on the event thread, and its dispose is queued on the event thread too.
     * Passing a different view path gives a bridge its own settings file, while the same path
     * shares it.
     */
    private fun newBridge(view: Path = dir.resolve("view.properties"), provider: SimpleDeviceProvider = provider()) =
        onEdt { ComposeUiBridge(provider, AdbDeviceCatalog(), ViewSettingsStore(view)) }
            .also { b -> cleanups += { onEdt { b.dispose() } } }

    /** Writes [records] for the stand-in's logcat, then binds and starts like createTab(). */
    private fun start(vararg records: String, provider: SimpleDeviceProvider = provider()): ComposeUiBridge {
        // When there are no records, the log file is left as it is: either what quietStart wrote
        // or nothing after tearDown's delete.
        if (records.isNotEmpty()) logFile.writeText(records.joinToString(""))
        val bridge = newBridge(provider = provider)
        // The bridge is the controller's last argument and is also bound to the controller below,
        // so each side refers to the other.
        val controller = LogcatSessionController(
            provider, AdbLogStreamGateway(), FilePreferencesStore(dir.resolve("prefs.properties")), bridge,
        )
        // This is registered after newBridge's dispose, so the reversed teardown stops the stream
        // before the bridge goes away.
        cleanups += { controller.stop() }
        onEdt { bridge.bind(controller) }
        // With the device list in first, the device is selected before the stream starts: one stream, no restart.
        until("device list") { bridge.devices.isNotEmpty() && bridge.selectedDevice != null }
        onEdt { controller.start() }
        return bridge
    }

    /**
     * n counts message lines, not records. A record with two lines fills two canvas rows.
     */
    private fun streamed(n: Int, vararg records: String) =
        start(*records).also { b -> until("$n entries on the canvas") { b.canvasRows.size == n } }

    /**
     * The launch function receives a callback that may be invoked later. An AtomicReference
     * carries the text across threads, and until waits for it to be set.
     */
    private fun report(launch: ((String) -> Unit) -> Unit): String {
        val out = AtomicReference<String>()
        onEdt { launch { out.set(it) } }
        until("report") { out.get() != null }
        return out.get()
    }

    /**
     * `adb disconnect` with no target drops every network-connected device.
     */
    private fun disconnectAll() = WifiAdb.runAdb(listOf("disconnect"))

    private fun messages(entries: List<LogEntry>) = entries.map { it.message }

    @Test
    fun streamedEntriesReachTheCanvasAfterTheRenderTick() {
        val b = streamed(
            4, rec(0, 4321, 'D', "MainActivity", "onCreate"), rec(10, 4321, 'I', "MainActivity", "first", "second"),
            rec(20, 100, 'I', "ActivityManager", "Start proc 4321:com.example.app"),
        )
        onEdt {
            assertEquals(listOf("onCreate", "first", "second", "Start proc 4321:com.example.app"), messages(b.canvasRows))
            assertEquals(b.canvasRows, b.canvasItems.map { it.entry })
            assertTrue(b.canvasItems.all { it.kind == Kind.ENTRY })
            assertEquals(4, b.bufferLines)
        }
    }

    @Test
    fun queryLevelAndProcessNarrowWhatIsVisible() {
        // query takes effect only through applyFilters, while changeLevel and selectProcess
        // re-filter directly. WARN keeps the W and E records. VERBOSE restores all levels before
        // the pid-100 process alone is picked.
        val b = streamed(
            4, rec(0, 100, 'I', "ActivityManager", "Start proc"), rec(10, 4321, 'D', "MainActivity", "onCreate"),
            rec(20, 4321, 'W', "MainActivity", "Slow start"), rec(30, 4400, 'E', "SyncService", "sync failed 42"),
        )
        // This also checks that visibleEntries and the rendered canvasRows agree after every
        // change.
        fun visible() = messages(b.visibleEntries()).also { assertEquals(it, messages(b.canvasRows)) }
        onEdt {
            b.query = "tag:MainActivity"; b.applyFilters()
            assertEquals(listOf("onCreate", "Slow start"), visible())
            b.query = ""; b.applyFilters(); b.changeLevel("WARN")
            assertEquals(listOf("Slow start", "sync failed 42"), visible())
            b.changeLevel("VERBOSE"); b.selectProcess(b.processOptions.first { it.pid == 100 })
            assertEquals(listOf("Start proc"), visible())
        }
    }

    /**
     * The test deletes both files FileQueryHistoryRepository reads under ~/.logcactus, so runs of
     * other tests or earlier sessions cannot seed the history.
     */
    private fun freshHistory() = listOf("query-history.txt", "favorite-filters.txt")
        .forEach { File(System.getProperty("user.home"), ".logcactus/$it").delete() }

    @Test
    fun historyKeepsAppliedQueriesAndFavourites() {
        freshHistory()
        val b = start()
        onEdt {
            b.query = "tag:A"; b.applyFilters()
            b.query = " tag:B "; b.applyFilters()
            b.query = "tag:C"; b.applyFilters(addToHistory = false)
            assertEquals(listOf("tag:B", "tag:A"), b.queryHistory)
            b.toggleFavorite("tag:C")
            assertEquals(setOf("tag:C"), b.favoriteQueries)
            assertEquals(listOf("tag:C", "tag:B", "tag:A"), b.queryHistory)
            b.removeFromHistory("tag:C")
            assertEquals(listOf("tag:B", "tag:A"), b.queryHistory)
            assertEquals(emptySet(), b.favoriteQueries)
            b.pickHistory("tag:A")
            assertEquals("tag:A", b.query)
            assertEquals(listOf("tag:A", "tag:B"), FileQueryHistoryRepository().load(30))
            b.clearHistory()
            assertEquals(emptyList(), b.queryHistory)
            assertEquals(emptyList(), FileQueryHistoryRepository().load(30))
        }
    }

    @Test
    fun aFavouriteRemovedFromHistoryStaysRemovedAfterARestart() {
        freshHistory()
        val b = start()
        onEdt { b.toggleFavorite("tag:C"); b.removeFromHistory("tag:C") }
        assertEquals(emptySet(), FileQueryHistoryRepository().loadFavorites())
    }

    @Test
    fun bookmarksToggleJumpAndReportInTimeOrder() {
        // The three records are stamped 0, 10 and 20 ms after base.
        val b = streamed(3, *listOf("first", "second", "third").mapIndexed { i, m -> rec(10L * i, 4321, 'I', "Main", m) }.toTypedArray())
        val (first, second, third) = onEdt { b.canvasRows }
        // A second toggle removes a bookmark. The list follows entry time, not insertion or text
        // order. With the top at row 1, the forward jump lands on the third row and the backward
        // jump on the first. The report lists the bookmark texts in time order.
        onEdt {
            // Added newest first, and the texts sort the other way from the times.
            b.toggleBookmarkEntry(third, "aa third")
            b.toggleBookmarkEntry(first, "zz first")
            b.toggleBookmarkEntry(second, "mm second")
            b.toggleBookmarkEntry(second, "mm second")
            assertEquals(listOf(first, third), b.bookmarks.map { it.entry })
            assertFalse(b.isBookmarked(second))
            b.canvasTopIndex = 1
            b.jumpToBookmarkCanvas(true)
            assertTrue(b.canvasScrollRequest!!.entry === third)
            b.jumpToBookmarkCanvas(false)
            assertTrue(b.canvasScrollRequest!!.entry === first)
        }
        val text = report { b.copyBugReportFromBookmarks(it) }
        assertTrue("```log\nzz first\naa third\n```" in text, text)
    }

    @Test
    fun stackTracesFoldAndJsonExpandsAndCollapses() {
        val b = streamed(8, crash(0), rec(10, 4321, 'I', "MainActivity", """{"event":"loaded","user":{"id":7,"beta":true}}"""))
        onEdt {
            val stack = b.canvasItems.single { it.kind == Kind.STACK }
            assertEquals(4, stack.hidden.size)
            assertFalse(stack.expanded)
            assertEquals(0, b.canvasItems.count { it.kind == Kind.ENTRY && StackFolder.isFrame(it.entry.message) })
            b.toggleCanvasExpanded(stack)
            assertTrue(b.canvasItems.single { it.kind == Kind.STACK }.expanded)
            assertEquals(4, b.canvasItems.count { it.kind == Kind.ENTRY && StackFolder.isFrame(it.entry.message) })

            val json = b.canvasItems.single { it.kind == Kind.HEAD }.entry
            fun details() = b.canvasItems.filter { it.kind == Kind.DETAIL && it.entry === json }
            assertEquals(7, details().size)
            b.toggleJsonFold(details().first { it.closeIndex >= 0 })
            assertTrue(details().single().collapsed)
            b.toggleJsonFold(details().single())
            assertEquals(7, details().size)
        }
    }

    @Test
    fun anExpandedUrlKeepsTheRestOfItsLineOnTheHeadRow() {
        val url = "https://api.example.com/v1/search?query=cactus%20flower&page=2&limit=50&session=abcdef0123456789abcdef&locale=en_US&trace=true"
        val b = streamed(1, rec(0, 4321, 'I', "OkHttp", "GET $url took 340 ms"))
        val head = onEdt { b.canvasItemText(b.canvasItems.single { it.kind == Kind.HEAD }).text }
        assertTrue(head.endsWith("  GET https://api.example.com/v1/search?… took 340 ms"), head)
    }

    @Test
    fun rightClickBugReportCopiesTheLinesAroundTheClickedLine() {
        val b = streamed(60, *Array(60) { rec(it * 10L, 4321, 'D', "Worker", "tick $it") })
        val copied = AtomicReference<AnnotatedString>()
        // The ClipboardManager only records what is set. The AtomicReference lets the waiting test
        // thread see the text.
        val clipboard = object : ClipboardManager {
            override fun getText(): AnnotatedString? = copied.get()
            override fun setText(annotatedString: AnnotatedString) = copied.set(annotatedString)
        }
        var closed = false
        onEdt { CopyBugReportAndClose({ closed = true }, b, clipboard, b.canvasRows[50])() }
        until("the report") { copied.get() != null }
        val text = copied.get().text
        assertTrue(closed)
        assertTrue("- **Lines:** 35 (around selected line)" in text, text)
        assertTrue("tick 25\n" in text && "tick 24\n" !in text, text)
    }

    @Test
    fun aFatalExceptionBecomesACrashGroupWithAReport() {
        val b = start(rec(0, 4321, 'I', "MainActivity", "onCreate"), crash(10))
        until("a crash group") { b.crashGroups.isNotEmpty() }
        val group = onEdt { b.crashGroups.single() }
        assertEquals(CrashKind.JAVA, group.kind)
        assertEquals("com.example.app", group.packageName)
        assertEquals("java.lang.IllegalStateException: boom", group.title)
        val text = report { b.copyCrashReport(group, it) }
        assertTrue("- **App:** com.example.app 1.2.3 (42)" in text, text)
        assertTrue("- **Lines:** 4 (java ×1)" in text, text)
        assertTrue("java.lang.IllegalStateException: boom\n\tat com.example.app.MainActivity" in text, text)
    }

    @Test
    fun bugReportNamesTheDeviceTheFilterAndTheLines() {
        val b = start()
        onEdt { b.query = "tag:X"; b.changeLevel("WARN") }
        val text = b.bugReportText(listOf("E Tag: one", "I Tag: two"), "visible")
        assertTrue("- **Device:** Google Pixel 7\n- **Android:** 14 (API 34)\n" in text, text)
        assertTrue("- **App:** com.example.app 1.2.3 (42)" in text, text)
        assertTrue("- **Filter:** `tag:X`, level ≥ WARN\n- **Lines:** 2 (visible)" in text, text)
        assertTrue("```log\nE Tag: one\nI Tag: two\n```" in text, text)
    }

    @Test
    fun aSavedSessionLoadsIntoAnotherBridge() {
        // The saved buffer is 3 rows: "one" plus the two lines of the error record. The second
        // bridge gets its own view file, and its notice summarises the loaded session's device and
        // app.
        val b = streamed(
            3, rec(0, 4321, 'I', "MainActivity", "one"),
            rec(10, 4321, 'E', "AndroidRuntime", "java.lang.IllegalStateException: boom", "\tat com.example.app.A.b(A.kt:1)"),
        )
        val entries = onEdt { b.bufferEntries() }
        val file = dir.resolve("s.logcactus").toFile()
        assertEquals("Session saved: s.logcactus (3 lines)", b.saveSessionMessageBlock("emulator-5554", "", "", false, file, entries))

        val other = newBridge(dir.resolve("view2.properties"))
        val notice = onEdt { other.loadSession(SessionFile.read(file)!!); other.notice }
        assertEquals("Session: 3 lines · Google Pixel 7 · Android 14 (API 34) · com.example.app 1.2.3 (42)", notice)
        until("the session on the other canvas") { other.canvasRows == entries }
    }

    @Test
    fun comparingWithASavedSessionReportsANewError() {
        val b = streamed(
            3, rec(0, 4321, 'I', "MainActivity", "one"), rec(10, 4321, 'I', "MainActivity", "two"),
            rec(20, 4400, 'E', "SyncService", "sync failed 42"),
        )
        val current = onEdt { b.bufferEntries() }
        val file = dir.resolve("base.logcactus").toFile()
        // The baseline keeps only the two non-ERROR rows, so the SyncService error and its tag are
        // new in the current buffer. In the reported pattern, its number appears as '#'.
        b.saveSessionMessageBlock("emulator-5554", "", "", true, file, current.filter { it.level != "ERROR" })
        val baseline = SessionFile.read(file)!!
        // The task is invoked inside a Swing coroutine and awaited before compareReport is read.
        runBlocking(Dispatchers.Swing) { CompareWithSessionTask(b, baseline, current, file)() }
        val md = onEdt { b.compareReport }!!
        assertTrue("Lines: 2 in base, 3 in current buffer" in md, md)
        assertTrue("### New errors (1)\n- `SyncService: sync failed #` ×1\n" in md, md)
        assertTrue("### New tags (1)\n- SyncService\n" in md, md)
    }

    @Test
    fun viewSettingsAreSavedOnDisposeAndRestored() {
        val view = dir.resolve("own-view.properties")
        val first = newBridge(view)
        onEdt { first.changeShowTime(false); first.adjustLogFontSize(4); first.adjustWidth(1, 4); first.dispose() }
        val second = newBridge(view)
        onEdt {
            assertFalse(second.showTime)
            assertEquals(17, second.logFontSize)
            assertEquals(20, second.tagWidth)
        }
    }

    /** A device whose log stays empty: nothing renders unless a test asks for it. */
    private fun quietStart(): ComposeUiBridge {
        disconnectAll()
        logFile.writeText("")
        return start()
    }

    @Test
    fun deviceActionsAndWifiReportThroughTheNotice() {
        val b = quietStart()
        onEdt { b.forceStopApp() }
        until("force-stop of the app on screen") { b.notice == "Force-stopped com.example.app" }
        onEdt {
            b.query = "package:mine"; b.followedPackage = "com.example.widget"; b.minePinned = true
            b.forceStopApp()
        }
        until("force-stop of the followed app") { b.notice == "Force-stopped com.example.widget" }

        onEdt { b.wifiConnect("127.0.0.1:5555") }
        until("connect") { !b.wifiBusy && b.wifiStatus != null }
        onEdt {
            assertEquals("Connected to 127.0.0.1:5555", b.wifiStatus)
            assertEquals("Connected to 127.0.0.1:5555", b.notice)
            assertEquals(listOf("emulator-5554", "127.0.0.1:5555"), b.devices.map { it.id })
            assertEquals("127.0.0.1:5555", b.selectedDevice?.id)
            b.wifiDisconnect()
        }
        until("disconnect") { !b.wifiBusy && b.wifiStatus != null }
        onEdt {
            assertEquals("Disconnected 127.0.0.1:5555", b.wifiStatus)
            assertEquals(listOf("emulator-5554"), b.devices.map { it.id })
            assertEquals("emulator-5554", b.selectedDevice?.id)
        }
    }

    @Test
    fun aNewTabStartsOnTheDeviceOfTheTabItWasOpenedFrom() {
        WifiAdb.runAdb(listOf("connect", "127.0.0.1:5555"))
        val provider = SimpleDeviceProvider("127.0.0.1:5555", "Pixel_7 (127.0.0.1:5555)")
        val b = start(provider = provider)
        assertEquals("127.0.0.1:5555", onEdt { b.selectedDevice?.id })
        assertEquals("127.0.0.1:5555", provider.selectedDevice()?.id)
    }

    @Test
    fun aRenderQueuedBeforeADeviceSwitchKeepsTheNewSelection() {
        val b = quietStart()
        onEdt { b.wifiConnect("127.0.0.1:5555") }
        until("the network device selected") { !b.wifiBusy && b.selectedDevice?.id == "127.0.0.1:5555" }
        onEdt {
            b.applyFilters() // the controller renders its state, still for 127.0.0.1:5555
            b.selectDevice(b.devices.first { it.id == "emulator-5554" })
            b.bufferLines = -1 // marks the next render tick
        }
        until("the render tick") { b.bufferLines == 0 }
        assertEquals("emulator-5554", onEdt { b.selectedDevice?.id })
    }

    private companion object {
        /**
         * This is the month-day time pattern of the `logcat -v long` header that rec writes.
         */
        val STAMP: DateTimeFormatter = DateTimeFormatter.ofPattern("MM-dd HH:mm:ss.SSS")
    }
}
