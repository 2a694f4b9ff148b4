/*
 * Opens the plugin's tool window the way the IDE host does and checks how tabs are handled. The
 * cases are the first tab, adding one with the plus button, and a fresh tab appearing when all are
 * closed. It also checks that tab titles come back from the project folder after the project is
 * disposed. All tool window access goes through onEdt, so Swing components are touched on the
 * event thread.
 */
package com.elsatix.logcactus.plugin

import com.elsatix.logcactus.idehost.HostToolWindow
import com.elsatix.logcactus.idehost.PluginDescriptor
import com.elsatix.logcactus.idehost.openToolWindow
import com.intellij.openapi.project.Project
import org.junit.jupiter.api.io.TempDir
import java.io.File
import javax.swing.JButton
import javax.swing.SwingUtilities
import kotlin.test.Test
import kotlin.test.assertEquals

/** The plugin started as the stand-in IDE starts it: plugin.xml read, its factory fills the tool window. */
class ToolWindowStartTest {
    @TempDir
    lateinit var folder: File

    /**
     * Runs block on the Swing event thread and waits; runCatching carries any exception back so it
     * is rethrown on the test thread.
     */
    private fun <T> onEdt(block: () -> T): T {
        var result: Result<T>? = null
        SwingUtilities.invokeAndWait { result = runCatching(block) }
        return result!!.getOrThrow()
    }

    private fun titles(toolWindow: HostToolWindow) = onEdt { toolWindow.contents.map { it.displayName } }

    @Test
    fun tabsOpenCloseAndComeBackFromTheProjectFolder() {
        val project = Project(folder)
        val toolWindow = onEdt { openToolWindow(project, PluginDescriptor.read()) }
        assertEquals(listOf("Logcat"), titles(toolWindow))

        // The plus button is the tool window's only tab action.
        val plus = toolWindow.tabActions.components.single() as JButton
        onEdt { plus.doClick() }
        assertEquals(listOf("Logcat", "Logcat (2)"), titles(toolWindow))

        // Closing the last tab opens a fresh one.
        onEdt { toolWindow.contents.forEach(toolWindow::removeContent) }
        // Numbering continues past the tabs already made, so the new tab is (3).
        assertEquals(listOf("Logcat (3)"), titles(toolWindow))

        onEdt {
            plus.doClick()
            toolWindow.contents.last().displayName = "Errors"
        }
        project.dispose()

        val reopened = onEdt { openToolWindow(Project(folder), PluginDescriptor.read()) }
        // The reopened window shows the two tabs open when the project was disposed, with the
        // renamed title.
        assertEquals(listOf("Logcat", "Errors"), titles(reopened))
    }
}
