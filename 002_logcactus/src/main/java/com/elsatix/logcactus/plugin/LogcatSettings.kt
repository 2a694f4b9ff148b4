/*
 * Holds the project's Logcat options and saved tabs in one state object that the platform stores
 * in the workspace file. SettingsState carries global display and filter options plus a list of
 * TabState entries, each with its own query and device serial. Defaults come from the delegate
 * initial values, so a fresh project starts at VERBOSE level, TIME timestamps and a 50000-line
 * buffer. Consumers reach the single instance through getInstance.
 */
package com.elsatix.logcactus.plugin

import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

/**
 * Persisted per-project Logcat settings. Backed by [SimplePersistentStateComponent]
 * so mutations of the state are written to the workspace file automatically.
 */
@Service(Service.Level.PROJECT)
@State(name = "LogCactusSettings", storages = [Storage("\$WORKSPACE_FILE\$")])
class LogcatSettings :
    SimplePersistentStateComponent<LogcatSettings.SettingsState>(SettingsState()) {

    /** Persisted configuration for a single logcat tab. */
    class TabState : BaseState() {
        /**
         * Empty strings are the defaults for every tab field, so a tab without a serial or name
         * persists as empty text.
         */
        var id by string("")
        var query by string("")
        var serial by string("")   // device targeting (ties the tab to a device)
        var name by string("")     // custom label
    }

    class SettingsState : BaseState() {
        /**
         * Tab order in this list is the order in which tabs are saved and restored.
         */
        var tabs by list<TabState>()
        var query by string("")
        /**
         * Levels and timestamp formats are stored as plain strings, so values are not checked
         * against any enum here.
         */
        var level by string("VERBOSE")
        var softWrap by property(true)
        var matchCase by property(false)
        /** Whether stacktraces are folded. */
        var foldStacks by property(true)
        var autoExpandJson by property(true)
        var autoExpandUrls by property(true)
        var hideRepeatedTags by property(true)
        var showTimestamp by property(true)
        var showPid by property(false)
        var showTag by property(true)
        var showPackage by property(true)
        var showLevel by property(true)
        var timestampFormat by string("TIME")
        var tagWidth by property(23)
        var packageWidth by property(22)
        /**
         * The default buffer holds 50000 lines.
         */
        var bufferLines by property(50000)
        /** Previously-run search terms. */
        var history by list<String>()
        /** Starred/pinned filter queries. */
        var favorites by list<String>()

        /**
         * Bumping the modification count marks the state as changed so the persistence component
         * treats it as needing to be saved.
         */
        fun touch() = incrementModificationCount()
    }

    companion object {
        /** Max retained history entries. */
        const val HISTORY_LIMIT = 30

        /**
         * project.service() returns the single instance for this project, so every caller reads
         * and writes the same state.
         */
        fun getInstance(project: Project): LogcatSettings = project.service()
    }
}
