/*
 * Hosts logcat sessions as tabs of a tool window. `install` registers a removal listener and a
 * "new tab" action, then restores the saved tab states or opens one fresh tab. Live tabs are
 * backed by a `TabState` in settings that session hooks and rename listeners keep current, and
 * `liveIds` maps each to its id so closing it drops that state. Session tabs opened from
 * `DeviceTools` carry no persisted state. `attach` adds the Compose tab, ties the session to the
 * content's disposer and selects it.
 */
package com.elsatix.logcactus.plugin

import com.android.tools.idea.logcat.standalone.core.LogEntry
import com.elsatix.logcactus.plugin.tools.DeviceTools
import com.elsatix.logcactus.plugin.ui.LogcatPanel
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ex.ToolWindowEx
import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentManagerEvent
import com.intellij.ui.content.ContentManagerListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.jetbrains.jewel.bridge.addComposeTab
import java.util.UUID

/**
 * Hosts the LogCactus panel in the tool window's tabs. Each live tab owns an
 * independent logcat session whose state is persisted in the settings; closing
 * the last tab re-opens a fresh one.
 */
class LogcatTabs(private val project: Project, private val toolWindow: ToolWindow) {

    private val settings = LogcatSettings.getInstance(project).state
    private val options = ViewOptions.getInstance(project)
    private val monitor = DeviceMonitor.getInstance(project)

    /** Persisted tab id of each live tab's content. */
    private val liveIds = HashMap<Content, String>()

    /** Numbers the default titles of live tabs. */
    private var counter = 0

    fun install() {
        // Forget the persisted state of a closed live tab. When the LAST content
        // is removed, immediately re-add a fresh Live tab.
        toolWindow.contentManager.addContentManagerListener(object : ContentManagerListener {
            override fun contentRemoved(event: ContentManagerEvent) {
                // Session tabs are never put in `liveIds`, so `remove` returns null for them and
                // only live tabs delete their persisted state.
                liveIds.remove(event.content)?.let { id ->
                    settings.tabs.removeAll { it.id == id }
                    settings.touch()
                }
                // The disposal checks keep a tab from being re-added when contents are removed
                // while the project or tool window is shutting down.
                if (toolWindow.contentManager.contentCount == 0 &&
                    !project.isDisposed && !Disposer.isDisposed(toolWindow.disposable)
                ) {
                    addLiveTab()
                }
            }
        })

        (toolWindow as? ToolWindowEx)?.setTabActions(object : DumbAwareAction(
            "New Logcat Tab", "Open another logcat tab", AllIcons.General.Add
        ) {
            override fun actionPerformed(e: AnActionEvent) = addLiveTab()
        })

        // Restore the saved tabs, or open a single fresh one.
        val saved = settings.tabs.toList()
        if (saved.isEmpty()) {
            addLiveTab()
        } else {
            // Restored states are not appended to `settings.tabs` again, because `addLiveTab` only
            // adds a state when `restored` is null.
            saved.forEach { addLiveTab(it) }
        }
    }

    /** Each tab gets its own supervisor scope on the default dispatcher. */
    private fun newScope() = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private fun nextTitle(): String {
        // The first call yields "Logcat" and the third yields "Logcat (3)".
        counter++
        return if (counter == 1) "Logcat" else "Logcat ($counter)"
    }

    fun addLiveTab(restored: LogcatSettings.TabState? = null) {
        // A fresh state gets a random id and is registered in settings at once, before the session
        // exists.
        val state = restored ?: LogcatSettings.TabState().also {
            it.id = UUID.randomUUID().toString()
            settings.tabs.add(it)
            settings.touch()
        }
        val scope = newScope()
        val session = LogcatSession(
            project, scope, options, monitor,
            state.query ?: "",
            state.serial?.takeIf { it.isNotBlank() }
        )
        // Keep the persisted tab state in sync with the session.
        session.onChangedHook = {
            state.query = session.query
            state.serial = session.selected?.serial ?: ""
            settings.touch()
        }
        // The callback lets the tools open a session tab, for example from loaded entries, that is
        // not persisted.
        val tools = DeviceTools(project, session, scope) { name, entries ->
            addSessionTab(name, entries)
        }
        // A restored custom name still advances `counter`, so later default titles skip its slot:
        // after restoring "Errors", a new tab is titled "Logcat (2)".
        val title = state.name?.takeIf { it.isNotBlank() }?.let {
            counter++
            it
        } ?: nextTitle()
        // A missing id becomes an empty string, so the content is still tracked in `liveIds`.
        attach(title, session, tools, state.id ?: "", state)
    }

    fun addSessionTab(fileName: String, entries: List<LogEntry>) {
        val scope = newScope()
        // `live = false` keeps the session off the device stream, and `showSession` fills it with
        // the given entries.
        val session = LogcatSession(project, scope, options, monitor, live = false)
        session.showSession(entries, fileName)
        // The null id and state keep this tab out of `liveIds` and out of settings, so renaming or
        // closing it changes nothing persisted.
        attach(
            "Session: $fileName", session,
            DeviceTools(project, session, scope) { n, e -> addSessionTab(n, e) },
            null, null
        )
    }

    private fun attach(
        title: String,
        session: LogcatSession,
        tools: DeviceTools,
        persistedId: String?,
        state: LogcatSettings.TabState?
    ) {
        toolWindow.addComposeTab(title, true, true, true) {
            LogcatPanel(session, tools, options)
        }
        // The last content is taken to be the tab just added.
        val content = toolWindow.contentManager.contents.last()
        persistedId?.let { liveIds[content] = it }
        // Persist renames of the tab.
        if (state != null) {
            // Only live tabs write renames back to their state, as `displayName` changes.
            content.addPropertyChangeListener { e ->
                if (e.propertyName == "displayName") {
                    state.name = content.displayName ?: ""
                    settings.touch()
                }
            }
        }
        // Tie the session's lifetime to the tab's content.
        val d = Disposer.newDisposable("LogCactus tab $title")
        Disposer.register(d) { session.dispose() }
        // Disposing the content disposes `d`, which in turn disposes the session and its
        // scope-bound work.
        content.disposer = d
        toolWindow.contentManager.setSelectedContent(content)
    }
}
