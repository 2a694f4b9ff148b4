package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.text.TextLayoutResult
import com.android.tools.idea.logcat.standalone.core.LogcatSessionController
import com.elsatix.logcactus.standalone.AdbDeviceCatalog
import com.elsatix.logcactus.standalone.AdbLogStreamGateway
import com.elsatix.logcactus.standalone.FilePreferencesStore
import com.elsatix.logcactus.standalone.SimpleDeviceProvider
import com.elsatix.logcactus.standalone.ViewSettingsStore
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals

/** The screen of one tab, joined as the program's createTab() joins it, over the adb stand-in's sample log. */
@OptIn(ExperimentalTestApi::class)
class LogcatComposeScreenTest {
    @Test
    fun theScreenShowsTheStreamAndItsControlsActOnIt() = runComposeUiTest {
        val dir = Files.createTempDirectory("screen")
        val provider = SimpleDeviceProvider("emulator-5554", "Pixel_7 (emulator-5554)")
        val bridge = ComposeUiBridge(provider, AdbDeviceCatalog(), ViewSettingsStore(dir.resolve("view.properties")))
        val controller = LogcatSessionController(provider, AdbLogStreamGateway(), FilePreferencesStore(dir.resolve("p")), bridge)
        bridge.bind(controller)
        controller.start()
        try {
            setContent { LogcatComposeScreen(bridge) }
            waitUntil(timeoutMillis = 10_000) { bridge.canvasRows.size == 10 && bridge.crashGroups.isNotEmpty() }
            val layouts = ArrayList<TextLayoutResult>()
            onNodeWithText("Crashes (1)", useUnmergedTree = true).performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
            val label = layouts.single()
            assertEquals(label.layoutInput.text.length, label.getLineEnd(label.lineCount - 1), "the side toolbar shows the crash count whole")

            onAllNodes(hasSetTextAction()).onFirst().performTextInput("tag:AndroidRuntime")
            waitUntil(timeoutMillis = 10_000) { bridge.query == "tag:AndroidRuntime" && bridge.canvasRows.size == 5 }

            onNodeWithText("Clear").performClick()
            waitUntil(timeoutMillis = 10_000) { bridge.canvasRows.isEmpty() }
        } finally {
            controller.stop()
            bridge.dispose()
        }
    }
}
