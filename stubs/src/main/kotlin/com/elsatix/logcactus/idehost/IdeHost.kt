// The example that plays the IDE's part for the plugin, and no more: it reads META-INF/plugin.xml from
// the classpath, creates the registered tool window factory and calls it with a project stand-in (the
// folder given on the command line, default the current one) and a tool window stand-in, shows that
// in a window, and opens the registered project configurable in a settings dialog from the File menu.
package com.elsatix.logcactus.idehost

import com.intellij.openapi.options.BoundSearchableConfigurable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindowFactory
import org.w3c.dom.Element
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.io.File
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JMenu
import javax.swing.JMenuBar
import javax.swing.JMenuItem
import javax.swing.JPanel
import javax.swing.SwingUtilities
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.system.exitProcess

/** What plugin.xml registers: the tool window and its factory, the project configurable and its name. */
class PluginDescriptor(val toolWindowId: String, val factoryClass: String, val configurableClass: String, val configurableName: String) {
    companion object {
        fun read(): PluginDescriptor {
            val xml = PluginDescriptor::class.java.classLoader.getResourceAsStream("META-INF/plugin.xml")
                .use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }
            fun tag(name: String) = xml.getElementsByTagName(name).item(0) as Element
            val toolWindow = tag("toolWindow")
            val configurable = tag("projectConfigurable")
            return PluginDescriptor(
                toolWindow.getAttribute("id"), toolWindow.getAttribute("factoryClass"),
                configurable.getAttribute("instance"), configurable.getAttribute("displayName"),
            )
        }
    }
}

/** Creates the plugin's tool window for [project] and lets the registered factory fill it. */
fun openToolWindow(project: Project, plugin: PluginDescriptor): HostToolWindow {
    val toolWindow = HostToolWindow(plugin.toolWindowId)
    val factory = Class.forName(plugin.factoryClass).getDeclaredConstructor().newInstance() as ToolWindowFactory
    factory.createToolWindowContent(project, toolWindow)
    return toolWindow
}

fun main(args: Array<String>) {
    val project = Project(File(args.firstOrNull() ?: ".").absoluteFile)
    // Like an IDE closing, end what was started from it (adb streams).
    Runtime.getRuntime().addShutdownHook(Thread { ProcessHandle.current().descendants().forEach { it.destroy() } })
    val plugin = PluginDescriptor.read()
    SwingUtilities.invokeLater {
        val toolWindow = openToolWindow(project, plugin)
        val frame = JFrame("${project.basePath.name} — LogCactus in the stand-in IDE")
        frame.jMenuBar = JMenuBar().apply {
            add(JMenu("File").apply {
                add(JMenuItem("Settings…").apply { addActionListener { openSettings(frame, project, plugin) } })
            })
        }
        frame.add(toolWindow.component)
        frame.defaultCloseOperation = JFrame.DISPOSE_ON_CLOSE
        frame.addWindowListener(object : WindowAdapter() {
            override fun windowClosed(e: WindowEvent) {
                Disposer.dispose(toolWindow.disposable)
                toolWindow.contents.forEach { c -> c.disposer?.let(Disposer::dispose) }
                project.dispose()
                exitProcess(0)
            }
        })
        frame.setSize(1280, 800)
        frame.setLocationRelativeTo(null)
        frame.isVisible = true
    }
}

/** The settings dialog: the registered page under Tools, with OK, Cancel and Apply. */
private fun openSettings(owner: JFrame, project: Project, plugin: PluginDescriptor) {
    val page = Class.forName(plugin.configurableClass).getConstructor(Project::class.java).newInstance(project)
        as BoundSearchableConfigurable
    val dialog = JDialog(owner, "Settings", true)
    fun button(text: String, action: () -> Unit) = JButton(text).apply { addActionListener { action() } }
    dialog.contentPane = JPanel(BorderLayout(0, 8)).apply {
        border = BorderFactory.createEmptyBorder(10, 10, 10, 10)
        add(JLabel("Tools › ${plugin.configurableName}"), BorderLayout.NORTH)
        add(page.createComponent(), BorderLayout.CENTER)
        add(JPanel(FlowLayout(FlowLayout.RIGHT)).apply {
            add(button("OK") { page.apply(); dialog.dispose() })
            add(button("Cancel") { dialog.dispose() })
            add(button("Apply") { page.apply() })
        }, BorderLayout.SOUTH)
    }
    dialog.pack()
    dialog.setLocationRelativeTo(owner)
    dialog.isVisible = true
}
