/*
 * Checks the device and app menu actions on a live tab. These are restarting the foreground app,
 * confirming before clearing data, saving screenshots, disconnecting a Wi-Fi device, and saving,
 * loading and comparing session files. Results are observed through the notices the tools log,
 * caught by a handler on the LogCactus logger, and through a callback that records opened file
 * names. Every action runs on a background scope, so tests wait with the tab's until().
 */
package com.elsatix.logcactus.plugin.tools

import com.android.tools.idea.logcat.standalone.core.LogEntry
import com.elsatix.logcactus.plugin.StandInTab
import com.elsatix.logcactus.plugin.StandInTab.Companion.APP
import com.elsatix.logcactus.plugin.StandInTab.Companion.EMU
import com.elsatix.logcactus.plugin.StandInTab.Companion.LINES
import com.elsatix.logcactus.plugin.StandInTab.Companion.RECORDS
import com.elsatix.logcactus.standalone.WifiAdb
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.ui.TestDialogManager
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.io.TempDir
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The device and app menu's actions on a tab over the device stand-in (stubs/adb). */
class DeviceToolsTest {
    @TempDir lateinit var dir: File
    /**
     * Set by start(), which every test must call because tearDown closes it.
     */
    private lateinit var tab: StandInTab
    private val opened = ArrayList<String>()
    /**
     * Parent job of every tool coroutine, so a test can wait until none is running.
     */
    private val toolsJob = SupervisorJob()
    /**
     * Built lazily on first use, after start() has set tab; the callback records each opened name
     * instead of opening it.
     */
    private val tools by lazy { DeviceTools(tab.project, tab.session, CoroutineScope(toolsJob + Dispatchers.Default)) { name, _ -> opened += name } }

    /** The notices the tools show: the stand-in IDE logs them under the group's name. */
    private val notices = CopyOnWriteArrayList<String>()
    private val noticeLog = Logger.getLogger("LogCactus")
    /**
     * Collects the text of each logged record; it is removed again in tearDown.
     */
    private val catcher = object : Handler() {
        override fun publish(record: LogRecord) { notices += record.message }
        override fun flush() {}
        override fun close() {}
    }

    init {
        noticeLog.addHandler(catcher)
    }

    @AfterEach
    fun tearDown() {
        noticeLog.removeHandler(catcher)
        // Clears any scripted dialog answer so it does not carry into another test.
        TestDialogManager.setTestDialog(null)
        tab.close()
        // Drops every network connection a test may have left behind.
        WifiAdb.runAdb(listOf("disconnect"))
    }

    private fun start() {
        tab = StandInTab(dir, *RECORDS)
        // Waits for the whole log before any action runs.
        tab.until("the device's log") { tab.session.totalCount == LINES }
    }

    /**
     * Notices carry their severity as a prefix, e.g. "INFORMATION: " or "WARNING: ".
     */
    private fun notice(text: String) = tab.until(text) { text in notices }

    @Test
    fun appActionsTargetTheForegroundApp() {
        start()
        tools.restartApp()
        notice("INFORMATION: Restarted $APP")
    }

    @Test
    fun clearDataAsksBeforeErasing() {
        val asked = CopyOnWriteArrayList<String>()
        // Answers every confirmation with something other than YES, so the data must stay.
        TestDialogManager.setTestDialog { message -> asked += message; Messages.YES + 1 }
        start()
        tools.clearData()
        // Waits for the dialog and for every tool coroutine to finish before checking that nothing
        // was cleared.
        tab.until("the answered confirmation") { asked.isNotEmpty() && toolsJob.children.none() }
        assertContains(asked.single(), "All data of $APP")
        assertTrue(notices.none { "Cleared data" in it }, notices.toString())
    }

    @Test
    fun screenshotIsSavedUnderPictures() {
        start()
        tools.screenshot()
        tab.until("the screenshot") { notices.any { it.startsWith("INFORMATION: Screenshot saved: ") } }
        // single() also checks that the screenshot produced exactly one notice.
        val name = notices.single().substringAfter("Screenshot saved: ")
        // The name carries the date, the time and milliseconds.
        assertTrue(Regex("screenshot-\\d{8}-\\d{6}-\\d{3}\\.png").matches(name), name)
        assertTrue(File(System.getProperty("user.home"), "Pictures/LogCactus/$name").isFile)
    }

    @Test
    fun wifiDisconnectDropsTheNetworkDevice() {
        val net = "127.0.0.1:5555"
        assertTrue(WifiAdb().connect(net).ok)
        start()
        tab.until("the network device") { tab.session.devices.any { it.serial == net } }
        tools.disconnectWifi()
        // The emulator is still selected, so the first attempt is refused.
        notice("WARNING: Only network devices can be disconnected")
        tab.session.select(tab.session.devices.single { it.serial == net })
        tools.disconnectWifi()
        notice("INFORMATION: Disconnected $net")
        tab.until("the device list without it") { tab.session.devices.none { it.serial == net } }
    }

    @Test
    fun sessionIsSavedWithItsFilterAndComparedWithTheBuffer() {
        start()
        val s = tab.session
        s.updateQuery("tag:MainActivity")
        val file = File(dir, "before.logcactus")
        tools.saveSessionFile(file, s.bufferSnapshot())
        notice("INFORMATION: Session saved: before.logcactus ($LINES lines)")
        // Saving to a directory path fails and is reported as an error notice.
        tools.saveSessionFile(dir, s.bufferSnapshot())
        tab.until("the failed save") { notices.any { it.startsWith("ERROR: Could not save the session: ") } }

        val saved = runBlocking { SessionLoader(file)() }!!
        // Meta records the device title and the filter in effect when saving.
        assertEquals(mapOf("device" to "Pixel 7 ($EMU)", "filter" to "tag:MainActivity"), saved.meta)
        assertEquals(s.bufferSnapshot(), saved.entries)
        // A missing file reads as null.
        assertEquals(null, readSession(File(dir, "missing.logcactus")))

        // One more error line than the saved buffer holds.
        val now = s.bufferSnapshot() + LogEntry(0, "ERROR", "Net", 1, "timeout after 30 ms")
        val md = runBlocking { SessionDiffMarkdown(saved, now, file)() }
        assertContains(md, "## current buffer compared with before.logcactus\n\nLines: $LINES in before.logcactus, ${LINES + 1} in current buffer\n")
        // Numbers in error messages are masked as #, so "30 ms" groups as "# ms".
        assertContains(md, "### New errors (1)\n- `Net: timeout after # ms` ×1\n")
    }
}
