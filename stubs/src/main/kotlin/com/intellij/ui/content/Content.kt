// Stand-in for IntelliJ's tool window contents: Content (a tab), ContentFactory, ContentManager and
// its listener and event.
package com.intellij.ui.content

import com.intellij.openapi.Disposable
import java.beans.PropertyChangeListener
import java.beans.PropertyChangeSupport
import javax.swing.JComponent

/** One tab: its component and name; renaming fires a "displayName" property change. */
class Content(val component: JComponent, displayName: String?) {
    private val changes = PropertyChangeSupport(this)
    var isCloseable = true
    var disposer: Disposable? = null

    var displayName: String? = displayName
        set(value) {
            val old = field
            field = value
            changes.firePropertyChange("displayName", old, value)
        }

    fun addPropertyChangeListener(listener: PropertyChangeListener) = changes.addPropertyChangeListener(listener)
}

object ContentFactory {
    fun createContent(component: JComponent, displayName: String?, isLockable: Boolean) = Content(component, displayName)
}

interface ContentManager {
    val contentCount: Int
    val contents: Array<Content>
    val factory: ContentFactory get() = ContentFactory
    fun addContent(content: Content)
    fun setSelectedContent(content: Content)
    fun addContentManagerListener(listener: ContentManagerListener)
}

interface ContentManagerListener {
    fun contentRemoved(event: ContentManagerEvent) {}
}

class ContentManagerEvent(val content: Content)
