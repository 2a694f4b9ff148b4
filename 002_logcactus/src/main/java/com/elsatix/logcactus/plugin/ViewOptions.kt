/*
 * Holds the project's log-view display options as Compose state, so UI that reads them recomposes
 * when they change, and backs each one with the persisted LogcatSettings state object. Every apply
 * method writes the new value to both the observable property and the settings, which keeps the
 * two in step. syncFromSettings goes the other way and pulls settings back into state after they
 * are changed elsewhere. Search history and favorites are kept as read-only collections in state
 * and written to settings as new mutable lists.
 */
package com.elsatix.logcactus.plugin

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

@Service(Service.Level.PROJECT)
class ViewOptions(project: Project) {
    /**
     * Read once at construction, so every later read and write goes to this same state object.
     */
    private val settings = LogcatSettings.getInstance(project).state

    /**
     * Private setters force outside changes through the apply methods, so a change can't reach the
     * UI without also reaching the settings.
     */
    var softWrap by mutableStateOf(settings.softWrap)
        private set
    var matchCase by mutableStateOf(settings.matchCase)
        private set
    var foldStacks by mutableStateOf(settings.foldStacks)
        private set
    var autoExpandJson by mutableStateOf(settings.autoExpandJson)
        private set
    var autoExpandUrls by mutableStateOf(settings.autoExpandUrls)
        private set
    var hideRepeatedTags by mutableStateOf(settings.hideRepeatedTags)
        private set

    var showTimestamp by mutableStateOf(settings.showTimestamp)
        private set
    var showPid by mutableStateOf(settings.showPid)
        private set
    var showTag by mutableStateOf(settings.showTag)
        private set
    var showPackage by mutableStateOf(settings.showPackage)
        private set
    var showLevel by mutableStateOf(settings.showLevel)
        private set

    /**
     * A null stored format falls back to "TIME", the same default that syncFromSettings uses.
     */
    var timestampFormat by mutableStateOf(settings.timestampFormat ?: "TIME")
        private set
    var tagWidth by mutableStateOf(settings.tagWidth)
        private set
    var packageWidth by mutableStateOf(settings.packageWidth)
        private set
    var bufferLines by mutableStateOf(settings.bufferLines)
        private set

    /**
     * toList and toSet copy the stored collections, so state holds its own read-only snapshot.
     */
    var history by mutableStateOf(settings.history.toList())
        private set
    var favorites by mutableStateOf(settings.favorites.toSet())
        private set

    fun applySoftWrap(v: Boolean) { softWrap = v; settings.softWrap = v }
    fun applyMatchCase(v: Boolean) { matchCase = v; settings.matchCase = v }
    fun applyFoldStacks(v: Boolean) { foldStacks = v; settings.foldStacks = v }
    fun applyAutoExpandJson(v: Boolean) { autoExpandJson = v; settings.autoExpandJson = v }
    fun applyAutoExpandUrls(v: Boolean) { autoExpandUrls = v; settings.autoExpandUrls = v }
    fun applyHideRepeatedTags(v: Boolean) { hideRepeatedTags = v; settings.hideRepeatedTags = v }

    fun applyShowTimestamp(v: Boolean) { showTimestamp = v; settings.showTimestamp = v }
    fun applyShowPid(v: Boolean) { showPid = v; settings.showPid = v }
    fun applyShowTag(v: Boolean) { showTag = v; settings.showTag = v }
    fun applyShowPackage(v: Boolean) { showPackage = v; settings.showPackage = v }
    fun applyShowLevel(v: Boolean) { showLevel = v; settings.showLevel = v }

    fun applyTimestampFormat(v: String) { timestampFormat = v; settings.timestampFormat = v }
    /**
     * The width is clamped to 6..48 and the clamped value is what gets saved; for example, 60
     * becomes 48 and 3 becomes 6.
     */
    fun applyTagWidth(v: Int) { tagWidth = v.coerceIn(6, 48); settings.tagWidth = tagWidth }
    fun applyPackageWidth(v: Int) { packageWidth = v.coerceIn(6, 48); settings.packageWidth = packageWidth }
    /**
     * Unlike the widths, the buffer size is stored exactly as given.
     */
    fun applyBufferLines(v: Int) { bufferLines = v; settings.bufferLines = v }

    /**
     * With compact set, the view shows time only, hides the package and hides repeated tags;
     * otherwise it shows date and time, shows the package and shows repeated tags. In both cases
     * PID is off, while timestamp, tag and level are on, and widths and buffer are left unchanged.
     */
    fun applyPreset(compact: Boolean) {
        applyShowTimestamp(true)
        applyTimestampFormat(if (compact) "TIME" else "DATE_TIME")
        applyShowPid(false)
        applyShowTag(true)
        applyShowPackage(!compact)
        applyShowLevel(true)
        applyHideRepeatedTags(compact)
    }

    /**
     * Only the scalar options are refreshed; history and favorites keep their current state.
     */
    fun syncFromSettings() {
        softWrap = settings.softWrap
        matchCase = settings.matchCase
        foldStacks = settings.foldStacks
        autoExpandJson = settings.autoExpandJson
        autoExpandUrls = settings.autoExpandUrls
        hideRepeatedTags = settings.hideRepeatedTags
        showTimestamp = settings.showTimestamp
        showPid = settings.showPid
        showTag = settings.showTag
        showPackage = settings.showPackage
        showLevel = settings.showLevel
        timestampFormat = settings.timestampFormat ?: "TIME"
        tagWidth = settings.tagWidth
        packageWidth = settings.packageWidth
        bufferLines = settings.bufferLines
    }

    fun commitToHistory(query: String) {
        val q = query.trim()
        if (q.isEmpty()) return
        // Moves the trimmed query to the front, drops any earlier copy and keeps at most 30
        // entries, so history [a, b] plus " b " gives [b, a].
        history = (listOf(q) + history.filter { it != q }).take(LogcatSettings.HISTORY_LIMIT)
        settings.history = history.toMutableList()
    }

    fun toggleFavorite(q: String) {
        // Adds the query if it is absent and removes it if it is present.
        favorites = if (favorites.contains(q)) favorites - q else favorites + q
        settings.favorites = favorites.toMutableList()
    }

    fun removeFromHistory(q: String) {
        // The query is not trimmed here, so it must match the stored entry exactly; because
        // commitToHistory keeps no duplicates, this removes at most one entry.
        history = history - q
        settings.history = history.toMutableList()
    }

    companion object {
        /**
         * Registered at project level, so each project gets its own instance.
         */
        fun getInstance(project: Project): ViewOptions = project.service()
    }
}
