/*
 * Drives a LogcatSession over the scripted device's logcat records. The tests cover filtering,
 * process enrichment, crash detection, history and favourites kept per project, bookmarks, bug
 * reports and opening saved sessions. Sessions update asynchronously, so each test waits with
 * until() for the state it expects before asserting. Every tab created goes into a list and is
 * closed after the test.
 */
package com.elsatix.logcactus.plugin

import com.android.tools.idea.logcat.standalone.core.LogEntry
import com.elsatix.logcactus.plugin.adb.ProcessNames
import com.elsatix.logcactus.plugin.StandInTab.Companion.APP
import com.elsatix.logcactus.plugin.StandInTab.Companion.EMU
import com.elsatix.logcactus.plugin.StandInTab.Companion.LINES
import com.elsatix.logcactus.plugin.StandInTab.Companion.RECORDS
import com.elsatix.logcactus.presentation.logcat.CrashKind
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.io.TempDir
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** A tab's LogcatSession over the device stand-in's log stream. */
class LogcatSessionTest {
    /**
     * JUnit injects a fresh folder used as the project directory, so tabs within one test share
     * what the project stores.
     */
    @TempDir lateinit var dir: File
    private val tabs = ArrayList<StandInTab>()

    @AfterEach
    fun tearDown() = tabs.forEach { it.close() }

    /**
     * Records each tab so tearDown can close it; live = false gives a tab that follows no device.
     */
    private fun tab(vararg records: String, live: Boolean = true) = StandInTab(dir, *records, live = live).also { tabs += it }

    /**
     * Entries from the app's pid 4321 and package that differ only in tag and message.
     */
    private fun entry(tag: String, message: String) = LogEntry(1_000, "I", tag, 4321, APP, APP, message)

    @Test
    fun liveLogOfTheDeviceIsFilteredWithProcessNames() {
        val t = tab(*RECORDS)
        val s = t.session
        // LINES counts message lines, not records: 1 + 1 + 1 + 4 for the crash + 1 = 8.
        t.until("the device's log") { s.totalCount == LINES }
        assertEquals(EMU, s.selected?.serial)
        // The first three lines come from pids 100, 4321 and 4400; system_server has no package,
        // and the :remote process maps to the app's package.
        assertEquals(listOf("system_server", APP, "$APP:remote"), s.visible.take(3).map { it.processName })
        assertEquals(listOf("", APP, APP), s.visible.take(3).map { it.packageName })
        // Only the FATAL EXCEPTION record counts as a crash, of the Java kind.
        assertEquals(CrashKind.JAVA, s.crashes.single().kind)
        // Tags come back distinct and in alphabetical order, not in the order they appeared.
        assertEquals(listOf("ActivityManager", "AndroidRuntime", "MainActivity", "SyncService"), s.known.tags)

        s.updateQuery("level:warn")
        // level:warn keeps the W and E lines: SyncService first, then the crash lines of
        // AndroidRuntime.
        t.until("the level filter") { s.visible.map { it.tag }.distinct() == listOf("SyncService", "AndroidRuntime") }
        s.updateQuery("tag:MAINACTIVITY")
        // Tag matching ignores case unless match case is on, and then nothing matches.
        t.until("the tag filter") { s.visible.map { it.tag } == listOf("MainActivity") }
        s.toggleMatchCase()
        t.until("match case") { s.visible.isEmpty() }
        s.toggleMatchCase()

        s.updateQuery("package:mine")
        // package:mine resolves to the foreground app; the two system_server lines drop out,
        // leaving 6 of 8.
        t.until("package:mine on the foreground app") { s.minePackage == APP && s.visible.size == LINES - 2 }
        s.toggleMinePin()
        assertTrue(s.minePinned)

        // clear empties both the buffer and the filtered view without waiting.
        s.clear()
        assertEquals(0, s.totalCount)
        assertEquals(emptyList(), s.visible)

        // A process list beyond the pipe buffer still resolves.
        val adb = File(dir, "ps-adb").apply { writeText("#!/bin/sh\nseq 1 20000 | sed 's/.*/& com.example.p&/'\n"); setExecutable(true) }
        // The script prints 20,000 "N com.example.pN" lines, and pid 19999 lies near the end of
        // that output.
        assertEquals("com.example.p19999", ProcessNames(adb, EMU).enrich(LogEntry(1_000, "I", "T", 19999, "", "", "m")).processName)
    }

    @Test
    fun historyAndFavouritesComeBackWithTheProject() {
        val s = tab(live = false).session
        // The spaced and unspaced tag:Main are recorded once, and committing it again moves it to
        // the front, giving tag:Main, level:error.
        for (q in listOf(" tag:Main ", "level:error", "tag:Main")) {
            s.updateQuery(q)
            s.commitQueryToHistory()
        }
        s.toggleFavorite("level:error")
        assertEquals(listOf("tag:Main", "level:error"), s.history)
        // Removing from history leaves the favourite in place, as the reopened tab shows.
        s.removeFromHistory("level:error")
        // Closes the first tab before a second opens over the same folder.
        tabs.removeLast().close()

        val again = tab(live = false).session
        assertEquals(listOf("tag:Main"), again.history)
        assertEquals(setOf("level:error"), again.favorites)
    }

    @Test
    fun bookmarksMarkLinesAndWrapAround() {
        val t = tab(live = false)
        val s = t.session
        val rows = (0..4).map { entry("T", "line $it") }
        s.showSession(rows, "five.logcactus")
        t.until("the session's lines") { s.visible == rows }
        s.toggleBookmark(rows[1])
        s.toggleBookmark(rows[3])
        // From index -1, with nothing selected, searching forward finds the first bookmark.
        assertEquals(rows[1], s.neighbourBookmark(rows, -1, forward = true))
        // Forward from the last bookmark wraps to the first, and backward from index 1 wraps to
        // the last.
        assertEquals(rows[1], s.neighbourBookmark(rows, 3, forward = true))
        assertEquals(rows[3], s.neighbourBookmark(rows, 1, forward = false))
        s.toggleBookmark(rows[3])
        assertEquals(setOf(rows[1]), s.bookmarks)
        s.clearBookmarks()
        // With no bookmarks left, there is no neighbour.
        assertNull(s.neighbourBookmark(rows, 0, forward = true))
    }

    @Test
    fun bugReportNamesDeviceAppFilterAndLines() {
        val t = tab(*RECORDS)
        val s = t.session
        s.updateQuery("tag:MainActivity")
        t.until("the filtered log") { s.visible.size == 1 }
        // bugReport suspends, so runBlocking waits for the device and app details it includes.
        val report = runBlocking { s.bugReport(s.visible, "selection") }
        assertContains(report, "- **Device:** Google Pixel 7\n- **Android:** 14 (API 34)\n")
        assertContains(report, "- **App:** $APP 1.2.3 (42)\n- **Filter:** `tag:MainActivity`\n- **Lines:** 1 (selection)\n")
        // Lines appear as level/tag(pid): message inside a fenced code block.
        assertContains(report, " D/MainActivity(4321): onCreate\n```\n")
    }

    @Test
    fun sessionOpensInAFrozenTabAndOverALiveOneUntilRestart() {
        val saved = listOf(entry("Saved", "from the file"))
        val frozen = tab(live = false)
        // A tab without a device shows the file with no status line and no selected device.
        frozen.session.showSession(saved, "old.logcactus")
        frozen.until("the frozen tab's lines") { frozen.session.visible == saved }
        assertNull(frozen.session.status)
        assertNull(frozen.session.selected)

        val t = tab(*RECORDS)
        val s = t.session
        t.until("the device's log") { s.totalCount == LINES }
        // On a live tab the saved lines replace the view, and the status names the file until
        // restart.
        s.showSession(saved, "old.logcactus")
        t.until("the session over the live log") { s.visible == saved }
        assertEquals("Session: old.logcactus (1 lines) — press Restart to return to the live log", s.status)
        // restart returns to the device's log and clears the status.
        s.restart()
        t.until("the live log again") { s.totalCount == LINES }
        assertNull(s.status)
    }
}
