/*
 * Reads and writes the view settings as a properties file. load fills any missing or unreadable
 * key from the ViewSettings defaults and clamps widths and font size. saveChanged compares the new
 * settings with the previous ones, keeps the file's current value for each key that did not
 * change, and writes the merged result through AtomicFiles.
 */
package com.elsatix.logcactus.standalone

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.Properties

/** Persists [ViewSettings] to ~/.logcactus/view.properties. */
class ViewSettingsStore(private val file: Path = Paths.get(System.getProperty("user.home"), ".logcactus", "view.properties")) {
    fun load(): ViewSettings? {
        if (!Files.exists(file)) return null
        val p = Properties()
        // A read failure is treated like a missing file, so callers get null rather than an
        // exception.
        runCatching { Files.newInputStream(file).use { p.load(it) } }.getOrElse { return null }
        val d = ViewSettings()
        return ViewSettings(
            showTime = loadBool(p, "showTime", d.showTime),
            showTag = loadBool(p, "showTag", d.showTag),
            showAppName = loadBool(p, "showAppName", d.showAppName),
            showProcess = loadBool(p, "showProcess", d.showProcess),
            timeWidth = loadInt(p, "timeWidth", d.timeWidth, 6, 32),
            tagWidth = loadInt(p, "tagWidth", d.tagWidth, 6, 48),
            appNameWidth = loadInt(p, "appNameWidth", d.appNameWidth, 6, 48),
            processWidth = loadInt(p, "processWidth", d.processWidth, 8, 64),
            fontSize = loadInt(p, "fontSize", d.fontSize, 8, 24),
            wrapLines = loadBool(p, "wrapLines", d.wrapLines),
            foldStacks = loadBool(p, "foldStacks", d.foldStacks),
            autoExpandJson = loadBool(p, "autoExpandJson", d.autoExpandJson),
            hideDuplicateTags = loadBool(p, "hideDuplicateTags", d.hideDuplicateTags),
            autoExpandUrls = loadBool(p, "autoExpandUrls", d.autoExpandUrls),
        )
    }

    /**
     * With no previous settings nothing counts as unchanged, so every key is written from s.
     */
    fun save(s: ViewSettings) = saveChanged(null, s)

    /** write [s], but for keys whose value vs [previous] is unchanged, keep the on-disk value — so
     *  an external edit to the settings file isn't clobbered when an unrelated setting is saved. */
    fun saveChanged(previous: ViewSettings?, s: ViewSettings) {
        // Without a parent directory, or if it cannot be created, nothing is saved and no error is
        // raised.
        val parent = file.parent ?: return
        runCatching { Files.createDirectories(parent) }.getOrElse { return }
        val prevMap = previous?.let { it.toProps() }
        // The file is read through load, so these values are already defaulted and clamped, not
        // the raw text.
        val diskMap = load()?.let { it.toProps() }   // current contents of the settings file, if any
        val merged = Properties()
        s.toProps().forEach { (k, v) ->
            val unchanged = prevMap != null && v == prevMap[k]
            merged.setProperty(k, if (unchanged) (diskMap?.get(k) ?: v) else v)
        }
        // Write errors are swallowed, so a failed save leaves the old file and is not reported.
        runCatching { AtomicFiles.write(file) { out -> merged.store(out, "LogCactus view settings") } }
    }

    /**
     * These keys must match the ones load reads, or saved values are lost on the next load.
     */
    private fun ViewSettings.toProps(): Map<String, String> = linkedMapOf(
        "showTime" to showTime.toString(),
        "showTag" to showTag.toString(),
        "showAppName" to showAppName.toString(),
        "showProcess" to showProcess.toString(),
        "timeWidth" to timeWidth.toString(),
        "tagWidth" to tagWidth.toString(),
        "appNameWidth" to appNameWidth.toString(),
        "processWidth" to processWidth.toString(),
        "fontSize" to fontSize.toString(),
        "wrapLines" to wrapLines.toString(),
        "foldStacks" to foldStacks.toString(),
        "autoExpandJson" to autoExpandJson.toString(),
        "hideDuplicateTags" to hideDuplicateTags.toString(),
        "autoExpandUrls" to autoExpandUrls.toString(),
    )

    /**
     * Only exactly "true" or "false" parse, so "TRUE" or "yes" fall back to the default.
     */
    private fun loadBool(p: Properties, key: String, default: Boolean): Boolean =
        p.getProperty(key)?.trim()?.toBooleanStrictOrNull() ?: default

    /**
     * Bad numbers take the default, and parsed values are clamped: a fontSize of 40 becomes 24.
     */
    private fun loadInt(p: Properties, key: String, default: Int, min: Int, max: Int): Int =
        (p.getProperty(key)?.trim()?.toIntOrNull() ?: default).coerceIn(min, max)
}
