// Part of the example that plays the IDE's part (see IdeHost.kt): the tool window stand-in. Its
// contents are tabs; its tab actions are buttons beside its title ("+"); a tab closes with its "×"
// and is renamed or closed from its right-click menu.
package com.elsatix.logcactus.idehost

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ex.ToolWindowEx
import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentManager
import com.intellij.ui.content.ContentManagerEvent
import com.intellij.ui.content.ContentManagerListener
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JMenuItem
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.JTabbedPane

class HostToolWindow(id: String) : ToolWindowEx, ContentManager {
    override val contentManager: ContentManager get() = this
    override val disposable = Disposer.newDisposable("tool window $id")

    private val tabs = JTabbedPane()
    private val items = ArrayList<Content>()
    private val listeners = ArrayList<ContentManagerListener>()
    val tabActions = JPanel(FlowLayout(FlowLayout.LEFT, 2, 0))
    val component = JPanel(BorderLayout()).apply {
        add(JPanel(BorderLayout()).apply {
            add(JLabel(" $id  "), BorderLayout.WEST)
            add(tabActions, BorderLayout.CENTER)
        }, BorderLayout.NORTH)
        add(tabs, BorderLayout.CENTER)
    }

    override val contentCount get() = items.size
    override val contents get() = items.toTypedArray()

    override fun setTabActions(vararg actions: AnAction) {
        tabActions.removeAll()
        actions.forEach { a ->
            tabActions.add(JButton(a.icon).apply {
                toolTipText = a.templateText
                addActionListener { a.actionPerformed(AnActionEvent()) }
            })
        }
    }

    override fun addContentManagerListener(listener: ContentManagerListener) {
        listeners += listener
    }

    /**
     * Unlike IntelliJ's ContentManager, adding a tab fires no contentAdded, so listeners hear only
     * of removals.
     */
    override fun addContent(content: Content) {
        items += content
        tabs.addTab(content.displayName, content.component)
        tabs.setTabComponentAt(tabs.tabCount - 1, header(content))
    }

    /**
     * Selecting fires no selectionChanged to listeners, unlike IntelliJ's ContentManager.
     */
    override fun setSelectedContent(content: Content) {
        tabs.selectedComponent = content.component
    }

    /** Closes the tab: listeners hear of it, then the content is disposed. */
    fun removeContent(content: Content) {
        // Content that is not in the window gives -1 here, and removeAt throws, while IntelliJ's
        // removeContent returns false.
        val i = items.indexOf(content)
        items.removeAt(i)
        tabs.removeTabAt(i)
        listeners.forEach { it.contentRemoved(ContentManagerEvent(content)) }
        content.disposer?.let(Disposer::dispose)
    }

    private fun header(content: Content): JPanel {
        val name = JLabel(content.displayName)
        content.addPropertyChangeListener { if (it.propertyName == "displayName") name.text = content.displayName }
        val menu = JPopupMenu().apply {
            add(JMenuItem("Rename Tab…").apply {
                addActionListener {
                    JOptionPane.showInputDialog(component, "New name:", content.displayName)?.let { content.displayName = it }
                }
            })
            if (content.isCloseable) add(JMenuItem("Close Tab").apply { addActionListener { removeContent(content) } })
        }
        return JPanel(FlowLayout(FlowLayout.LEFT, 4, 0)).apply {
            isOpaque = false
            add(name)
            if (content.isCloseable) {
                add(JButton("×").apply {
                    border = BorderFactory.createEmptyBorder(0, 2, 0, 2)
                    isContentAreaFilled = false
                    toolTipText = "Close Tab"
                    addActionListener { removeContent(content) }
                })
            }
            addMouseListener(object : MouseAdapter() {
                override fun mousePressed(e: MouseEvent) {
                    setSelectedContent(content)
                    if (e.isPopupTrigger) menu.show(e.component, e.x, e.y)
                }

                override fun mouseReleased(e: MouseEvent) {
                    if (e.isPopupTrigger) menu.show(e.component, e.x, e.y)
                }
            })
        }
    }
}
