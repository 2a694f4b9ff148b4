/*
 * Drives the tab's panel and header against a StandInTab session, either live over RECORDS or fed
 * fixed entries through showSession, and checks the session state and copied reports that user
 * input produces. Each test opens a StandInTab in its own temporary folder and closes it with use.
 * Before acting, each test waits until the session holds the expected lines. Bug-report tests
 * empty the clipboard first and read the result through copiedReport.
 */
package com.elsatix.logcactus.plugin.ui

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.click
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.rightClick
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import com.android.tools.idea.logcat.standalone.core.LogEntry
import com.elsatix.logcactus.plugin.StandInTab
import com.elsatix.logcactus.plugin.StandInTab.Companion.APP
import com.elsatix.logcactus.plugin.StandInTab.Companion.LINES
import com.elsatix.logcactus.plugin.StandInTab.Companion.RECORDS
import com.elsatix.logcactus.plugin.ViewOptions
import com.elsatix.logcactus.plugin.tools.DeviceTools
import com.intellij.openapi.ide.CopyPasteManager
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.io.File
import org.junit.jupiter.api.io.TempDir
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The tab's panel composed headless over a session on the device stand-in. */
@OptIn(ExperimentalTestApi::class)
class LogcatPanelTest {
    /**
     * JUnit hands a new empty folder to each test, and it is passed to StandInTab.
     */
    @TempDir lateinit var dir: File

    @Test
    fun headerFiltersTheSessionAndOffersHistoryAndFavourites() = StandInTab(dir, *RECORDS).use { t ->
        val s = t.session
        runComposeUiTest {
            setContent { Header(s) }
            // Typing before all LINES records are in would filter a partly loaded log.
            waitUntil(timeoutMillis = 10_000) { s.totalCount == LINES }
            val field = onNode(hasSetTextAction())
            field.performTextInput("tag:Main")
            // The suggestion's text is the tag name followed by a space.
            onNodeWithText("MainActivity ").assertExists()
            waitUntil(timeoutMillis = 10_000) { s.visible.map { it.tag } == listOf("MainActivity") }
            field.performKeyInput { pressKey(Key.Enter) }
            // Enter stores the typed query as the only history entry.
            assertEquals(listOf("tag:Main"), s.history)
            // Enter hid the suggestions, so Tab inserts none.
            field.performKeyInput { pressKey(Key.Tab) }
            waitForIdle()
            // The query is unchanged because Tab inserted no suggestion.
            assertEquals("tag:Main", s.query)
            // The star marks the current query as a favourite.
            onNodeWithText("☆").performClick()
            assertEquals(setOf("tag:Main"), s.favorites)

            field.performTextClearance()
            // Clearing the field shows every line again.
            waitUntil(timeoutMillis = 10_000) { s.visible.size == LINES }
            onNodeWithText("History").performClick()
            onNodeWithText("tag:Main").performClick()
            // Picking the history entry restores both the query and its one-row filter.
            waitUntil(timeoutMillis = 10_000) { s.query == "tag:Main" && s.visible.size == 1 }
        }
    }

    @Test
    fun bugReportOfBookmarksLeavesTheLog() = StandInTab(dir, *RECORDS).use { t ->
        val s = t.session
        // The manager is a single shared instance, so an empty string stops copiedReport from
        // returning an older report.
        CopyPasteManager.getInstance().setContents(StringSelection(""))
        runComposeUiTest {
            setContent { LogcatPanel(s, DeviceTools(t.project, s, t.scope) { _, _ -> }, ViewOptions.getInstance(t.project)) }
            waitUntil(timeoutMillis = 10_000) { s.totalCount == LINES }
            // Rows 2 and 1 are bookmarked out of log order, so the report's order can be checked
            // against the log.
            s.toggleBookmark(s.visible[2])
            s.toggleBookmark(s.visible[1])
            onNodeWithContentDescription("Bug report").performClick()
            onNodeWithText("Bookmarks (2)").performClick()
            val report = copiedReport()
            assertContains(report, "- **Lines:** 2 (bookmarked)\n")
            // In log order, whatever order they were bookmarked in.
            val log = report.substringAfter("```log\n").lines()
            assertContains(log[0], "MainActivity")
            assertContains(log[0], "onCreate")
            assertContains(log[1], "Slow sync")
            // Making the report leaves the session as it was: all lines still loaded and some
            // still visible.
            assertEquals(LINES, s.totalCount)
            assertTrue(s.visible.isNotEmpty())
        }
    }

    @Test
    fun repickingTheSelectedDeviceKeepsTheLogAndItsBookmarks() = StandInTab(dir, *RECORDS).use { t ->
        val s = t.session
        runComposeUiTest {
            setContent { Header(s) }
            waitUntil(timeoutMillis = 10_000) { s.totalCount == LINES }
            s.toggleBookmark(s.visible[1])
            // The !! expects a device to be selected by the time all lines have arrived.
            val title = s.selected!!.title
            onNodeWithText(title).performClick()
            // After the first click the title appears twice, and the second node picks the same
            // device again.
            onAllNodesWithText(title)[1].performClick()
            waitForIdle()
            // The one bookmark survives the re-pick.
            assertEquals(1, s.bookmarks.size)
            assertEquals(LINES, s.totalCount)
        }
    }

    /** The report the panel copied, once it is there. */
    private fun ComposeUiTest.copiedReport(): String {
        // Each test sets an empty string first, so this is never null here, and empty means not
        // copied yet.
        val copied = { CopyPasteManager.getInstance().getContents<String>(DataFlavor.stringFlavor)!! }
        waitUntil(timeoutMillis = 10_000) { copied().isNotEmpty() }
        return copied()
    }

    /**
     * Builds n entries with time 1000+i and message "line i", except that index json gets a JSON
     * object. For example, lines(60, json = 50) puts it at index 50, and the default of -1 puts
     * none.
     */
    private fun lines(n: Int, json: Int = -1) = (0 until n).map {
        val message = if (it == json) """{"user":{"id":7,"name":"ann","tags":["a","b"]},"ok":true}""" else "line $it"
        LogEntry(1_000L + it, "I", "T", 4321, APP, APP, message)
    }

    @Test
    fun f2CyclesThroughBookmarksInTheLastScreenful() = StandInTab(dir, live = false).use { t ->
        val s = t.session
        // With eighty lines, bookmarks 76 and 78 fall in the last screenful and bookmark 0 falls
        // outside it.
        val lines = lines(80)
        s.showSession(lines, "many.logcactus")
        runComposeUiTest {
            setContent { LogcatPanel(s, DeviceTools(t.project, s, t.scope) { _, _ -> }, ViewOptions.getInstance(t.project)) }
            waitUntil(timeoutMillis = 10_000) { s.visible == lines }
            listOf(0, 76, 78).forEach { s.toggleBookmark(lines[it]) }
            // A click on the row's text (not its badge) focuses the panel.
            onNodeWithText("line 79", substring = true).performMouseInput { click(centerRight - Offset(40f, 0f)) }
            repeat(3) { onRoot().performKeyInput { pressKey(Key.F2) }; waitForIdle() }
            onNodeWithText("line 0", substring = true).assertExists()
        }
    }

    @Test
    fun bugReportAroundALineCountsLogEntriesNotJsonRows() = StandInTab(dir, live = false).use { t ->
        val s = t.session
        val lines = lines(60, json = 50)
        s.showSession(lines, "json.logcactus")
        CopyPasteManager.getInstance().setContents(StringSelection(""))
        runComposeUiTest {
            setContent { LogcatPanel(s, DeviceTools(t.project, s, t.scope) { _, _ -> }, ViewOptions.getInstance(t.project)) }
            waitUntil(timeoutMillis = 10_000) { s.visible == lines }
            onNodeWithText("line 51", substring = true).performMouseInput { rightClick() }
            onNodeWithText("Add to bug report ±25 lines").performClick()
            val report = copiedReport()
            assertContains(report, "- **Lines:** 34 (around selected line)\n")
            val log = report.substringAfter("```log\n").lines()
            assertContains(log[0], "line 26")
            // Row 24 is entry 26+24 = 50, the JSON one.
            assertContains(log[24], "\"user\"")
        }
    }
}
