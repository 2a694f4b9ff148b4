/*
 * Renders LogcatComposeScreen in a Compose UI test over the same provider, bridge and controller
 * wiring the program uses, with files in a fresh temp directory. screen() optionally writes the
 * log first, starts the stream, sets the content and passes the bridge to the test block. Its
 * finally block stops the controller, disposes the bridge and deletes the log even when an
 * assertion fails. Tests act through semantics nodes and key or mouse input, then wait on bridge
 * state with waitUntil.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performKeyPress
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.withKeyDown
import androidx.compose.ui.text.TextLayoutResult
import com.android.tools.idea.logcat.standalone.core.LogcatSessionController
import com.elsatix.logcactus.standalone.AdbDeviceCatalog
import com.elsatix.logcactus.standalone.AdbLogStreamGateway
import com.elsatix.logcactus.standalone.FilePreferencesStore
import com.elsatix.logcactus.standalone.SimpleDeviceProvider
import com.elsatix.logcactus.standalone.ViewSettingsStore
import java.awt.event.KeyEvent as AwtKeyEvent
import java.io.File
import java.nio.file.Files
import javax.swing.JPanel
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The screen of one tab, joined as the program's createTab() joins it, over the adb stand-in's log. */
@OptIn(ExperimentalTestApi::class)
class LogcatComposeScreenTest {
    /** Runs [block] on the screen; the stand-in streams [log] when given, else its sample. */
    private fun screen(log: String? = null, block: ComposeUiTest.(ComposeUiBridge) -> Unit) = runComposeUiTest {
        // Without a log argument, the file is left absent. The doc above says the adb then streams
        // its sample.
        val logFile = File(System.getenv("LOGCACTUS_ADB_LOGCAT"))
        log?.let(logFile::writeText)
        val dir = Files.createTempDirectory("screen")
        val provider = SimpleDeviceProvider("emulator-5554", "Pixel_7 (emulator-5554)")
        val bridge = ComposeUiBridge(provider, AdbDeviceCatalog(), ViewSettingsStore(dir.resolve("view.properties")))
        val controller = LogcatSessionController(provider, AdbLogStreamGateway(), FilePreferencesStore(dir.resolve("p")), bridge)
        bridge.bind(controller)
        controller.start()
        // setContent runs only after the stream has started, so the first composition can already
        // show entries.
        try {
            setContent { LogcatComposeScreen(bridge) }
            block(bridge)
        } finally {
            controller.stop()
            bridge.dispose()
            logFile.delete()
        }
    }

    /** [n] one-line records, tag Bluetooth at [bluetooth], a crash with folded frames after [crashes]. */
    private fun log(n: Int, bluetooth: Set<Int> = emptySet(), crashes: Set<Int> = emptySet()) = (0 until n).joinToString("") { i ->
        val head = "[ 05-01 10:00:%02d.%03d  4321: 4321".format(i / 10, i % 10 * 100)
        "$head I/${if (i in bluetooth) "Bluetooth" else "Filler"} ]\nline $i\n\n" +
            if (i in crashes) "$head E/AndroidRuntime ]\njava.lang.IllegalStateException: boom $i\n" +
                (1..5).joinToString("") { "\tat com.example.app.A.f$it(A.kt:$it)\n" } + "\n" else ""
    }

    /**
     * The default log gives 10 rows and one crash group. The "Crashes (1)" label must lay out
     * whole, meaning its last line ends at the text's full length. Typing tag:AndroidRuntime
     * leaves the crash record's 5 rows, and "Clear" empties the canvas.
     */
    @Test
    fun theScreenShowsTheStreamAndItsControlsActOnIt() = screen { bridge ->
        waitUntil(timeoutMillis = 10_000) { bridge.canvasRows.size == 10 && bridge.crashGroups.isNotEmpty() }
        val layouts = ArrayList<TextLayoutResult>()
        // The semantics action fills the list with the label's layout, giving one result to
        // inspect.
        onNodeWithText("Crashes (1)", useUnmergedTree = true).performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
        val label = layouts.single()
        assertEquals(label.layoutInput.text.length, label.getLineEnd(label.lineCount - 1), "the side toolbar shows the crash count whole")

        onAllNodes(hasSetTextAction()).onFirst().performTextInput("tag:AndroidRuntime")
        waitUntil(timeoutMillis = 10_000) { bridge.query == "tag:AndroidRuntime" && bridge.canvasRows.size == 5 }

        onNodeWithText("Clear").performClick()
        waitUntil(timeoutMillis = 10_000) { bridge.canvasRows.isEmpty() }
    }

    @OptIn(InternalComposeUiApi::class) // a KeyEvent carrying its AWT event, as the window hands it over
    @Test
    fun ctrlSpaceOpensEverySuggestionAndTypesNothing() = screen { bridge ->
        val field = onAllNodes(hasSetTextAction()).onFirst()
        // After Ctrl+Space, the AWT KEY_TYPED space that follows must not be inserted. The query
        // stays empty while the suggestion list, including the tag description, is open.
        field.performClick()
        field.performKeyInput { withKeyDown(Key.CtrlLeft) { pressKey(Key.Spacebar) } }
        // The keyboard's own KEY_TYPED event that follows the key press.
        val typed = AwtKeyEvent(JPanel(), AwtKeyEvent.KEY_TYPED, 0L, AwtKeyEvent.CTRL_DOWN_MASK, AwtKeyEvent.VK_UNDEFINED, ' ')
        // Key(0) with KeyEventType.Unknown carries the AWT KEY_TYPED event as the native event,
        // which is how a typed character arrives from the window.
        field.performKeyPress(KeyEvent(Key(0), KeyEventType.Unknown, ' '.code, isCtrlPressed = true, nativeEvent = typed))
        waitForIdle()
        assertEquals("", bridge.query)
        onNodeWithText("Log tag contains string").assertExists()
    }

    @Test
    fun aFilterAppliedWhileScrolledUpShowsItsRows() = screen(log(200, bluetooth = setOf(5, 10))) { bridge ->
        waitUntil(timeoutMillis = 10_000) { bridge.canvasRows.size == 200 }
        // Scrolling up by 20 on 200 rows turns follow off. Filtering to the two Bluetooth records
        // must then show both rows, not an empty view left at the old scroll offset.
        onRoot().performMouseInput { moveTo(center); scroll(-20f) }
        waitUntil(timeoutMillis = 10_000) { !bridge.follow }
        waitForIdle()
        bridge.query = "tag:Bluetooth"; bridge.applyFilters()
        waitUntil(timeoutMillis = 10_000) { bridge.canvasItems.size == 2 }
        waitForIdle()
        assertEquals(2, bridge.canvasVisibleLines().size)
    }

    @Test
    fun favouritesStayOfferedAfterTheHistoryIsCleared() = screen { bridge ->
        bridge.toggleFavorite("tag:Fav")
        bridge.clearHistory()
        waitForIdle()
        onAllNodes(hasClickAction()).onFirst().performClick() // the history icon
        onNodeWithText("tag:Fav").assertExists()
        bridge.removeFromHistory("tag:Fav")
    }

    @Test
    fun bookmarkAndFrameJumpsStepThroughTheLastScreenfulAndWrap() = screen(log(100, crashes = setOf(1, 93, 96))) { bridge ->
        waitUntil(timeoutMillis = 10_000) { bridge.canvasRows.size == 100 + 3 * 6 }
        fun index(message: String) = bridge.canvasItems.indexOfFirst { it.entry.message == message }
        // F2 jumps forward and Shift+F2 jumps backward. The test waits for the UI to settle after
        // each key.
        fun f2(times: Int, shift: Boolean = false) = repeat(times) {
            onRoot().performKeyInput { if (shift) withKeyDown(Key.ShiftLeft) { pressKey(Key.F2) } else pressKey(Key.F2) }
            waitForIdle()
        }
        for (m in listOf("line 1", "line 94", "line 98")) bridge.toggleBookmarkEntry(bridge.canvasRows.first { it.message == m }, m)
        // Two bookmarks and two stacks sit in the last screenful, which cannot scroll: the third jump wraps to the first.
        f2(3)
        waitUntil(timeoutMillis = 10_000) { bridge.canvasTopIndex == index("line 1") }
        f2(2, shift = true)
        assertTrue(bridge.canvasTopIndex > index("line 1"))
        f2(1, shift = true)
        waitUntil(timeoutMillis = 10_000) { bridge.canvasTopIndex == index("line 1") }
        // From the end, three frame jumps wrap to the first crash. The top lands one row past its
        // exception line.
        onNodeWithText("To end").performClick()
        repeat(3) { onNodeWithText("↓ Frame").performClick(); waitForIdle() }
        waitUntil(timeoutMillis = 10_000) { bridge.canvasTopIndex == index("java.lang.IllegalStateException: boom 1") + 1 }
    }
}
