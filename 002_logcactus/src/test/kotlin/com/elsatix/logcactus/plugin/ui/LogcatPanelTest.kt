package com.elsatix.logcactus.plugin.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.input.key.Key
import com.elsatix.logcactus.plugin.StandInTab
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
    @TempDir lateinit var dir: File

    @Test
    fun headerFiltersTheSessionAndOffersHistoryAndFavourites() = StandInTab(dir, *RECORDS).use { t ->
        val s = t.session
        runComposeUiTest {
            setContent { Header(s) }
            waitUntil(timeoutMillis = 10_000) { s.totalCount == LINES }
            val field = onNode(hasSetTextAction())
            field.performTextInput("tag:Main")
            onNodeWithText("MainActivity ").assertExists()
            waitUntil(timeoutMillis = 10_000) { s.visible.map { it.tag } == listOf("MainActivity") }
            field.performKeyInput { pressKey(Key.Enter) }
            assertEquals(listOf("tag:Main"), s.history)
            // Enter hid the suggestions, so Tab inserts none.
            field.performKeyInput { pressKey(Key.Tab) }
            waitForIdle()
            assertEquals("tag:Main", s.query)
            onNodeWithText("☆").performClick()
            assertEquals(setOf("tag:Main"), s.favorites)

            field.performTextClearance()
            waitUntil(timeoutMillis = 10_000) { s.visible.size == LINES }
            onNodeWithText("History").performClick()
            onNodeWithText("tag:Main").performClick()
            waitUntil(timeoutMillis = 10_000) { s.query == "tag:Main" && s.visible.size == 1 }
        }
    }

    @Test
    fun bugReportOfBookmarksLeavesTheLog() = StandInTab(dir, *RECORDS).use { t ->
        val s = t.session
        val clipboard = CopyPasteManager.getInstance()
        clipboard.setContents(StringSelection(""))
        runComposeUiTest {
            setContent { LogcatPanel(s, DeviceTools(t.project, s, t.scope) { _, _ -> }, ViewOptions.getInstance(t.project)) }
            waitUntil(timeoutMillis = 10_000) { s.totalCount == LINES }
            s.toggleBookmark(s.visible[2])
            s.toggleBookmark(s.visible[1])
            onNodeWithContentDescription("Bug report").performClick()
            onNodeWithText("Bookmarks (2)").performClick()
            waitUntil(timeoutMillis = 10_000) { clipboard.getContents<String>(DataFlavor.stringFlavor)!!.isNotEmpty() }
            val report = clipboard.getContents<String>(DataFlavor.stringFlavor)!!
            assertContains(report, "- **Lines:** 2 (bookmarked)\n")
            // In log order, whatever order they were bookmarked in.
            val log = report.substringAfter("```log\n").lines()
            assertContains(log[0], "MainActivity")
            assertContains(log[0], "onCreate")
            assertContains(log[1], "Slow sync")
            assertEquals(LINES, s.totalCount)
            assertTrue(s.visible.isNotEmpty())
        }
    }
}
