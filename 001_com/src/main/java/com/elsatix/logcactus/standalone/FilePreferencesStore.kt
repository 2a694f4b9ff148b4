/*
 * Reads and writes LogcatUiPreferences as a java.util.Properties file at filePath, using the
 * home-directory location when no path is given. load parses each key on its own with trimming and
 * fallbacks, so one bad value never discards the rest. save creates the parent directory and then
 * hands all six keys to AtomicFiles.write. Failures on either side are swallowed, and the caller
 * gets no error.
 */
package com.elsatix.logcactus.standalone

import com.android.tools.idea.logcat.standalone.core.LogcatUiPreferences
import com.android.tools.idea.logcat.standalone.core.LogcatUiState
import com.android.tools.idea.logcat.standalone.core.PreferencesStore
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.Properties

/**
 * Persists LogCactus UI preferences across launches in a plain `key=value` file
 * under the user's home directory (`~/.logcactus/preferences.properties`).
 */
class FilePreferencesStore(private val filePath: Path) : PreferencesStore {

    constructor() : this(Paths.get(System.getProperty("user.home"), ".logcactus", "preferences.properties"))

    override fun load(): LogcatUiPreferences {
        // A missing file yields defaults without opening anything.
        if (!Files.exists(filePath)) return LogcatUiPreferences.defaults()
        val props = Properties()
        // Any read or parse exception returns from load with full defaults rather than partially
        // parsed values.
        runCatching { Files.newInputStream(filePath).use { props.load(it) } }
            .getOrElse { return LogcatUiPreferences.defaults() }
        // Each field falls back on its own. For example, bufferBytes " 512 " trims to 512 but
        // drops to DEFAULT_BUFFER_BYTES if below MIN_BUFFER_BYTES or non-numeric. regex "yes"
        // gives false, because only "true" in any case parses as true.
        return LogcatUiPreferences(
            minLevel = props.getProperty("minLevel").orDefault("VERBOSE"),
            configuredFilterName = props.getProperty("configuredFilterName").orEmpty(),
            query = props.getProperty("query").orEmpty(),
            isRegex = props.getProperty("regex").parseBoolean(defaultValue = true),
            isCaseSensitive = props.getProperty("caseSensitive").parseBoolean(defaultValue = false),
            bufferBytes = props.getProperty("bufferBytes")?.trim()?.toLongOrNull()?.takeIf { it >= LogcatUiState.MIN_BUFFER_BYTES }
                ?: LogcatUiState.DEFAULT_BUFFER_BYTES,
        )
    }

    override fun save(preferences: LogcatUiPreferences) {
        // A path with no parent, such as a bare file name, makes save a no-op.
        val parent = filePath.parent ?: return
        runCatching { Files.createDirectories(parent) }.getOrElse { return }
        val props = Properties().apply {
            setProperty("minLevel", preferences.minLevel)
            setProperty("configuredFilterName", preferences.configuredFilterName)
            setProperty("query", preferences.query)
            setProperty("regex", preferences.isRegex.toString())
            setProperty("caseSensitive", preferences.isCaseSensitive.toString())
            setProperty("bufferBytes", preferences.bufferBytes.toString())
        }
        // Write failures are caught and dropped.
        runCatching { AtomicFiles.write(filePath) { out -> props.store(out, "LogCactus preferences") } }
    }

    /**
     * Blank or absent values fall back; otherwise the value is trimmed, so " ERROR " becomes
     * "ERROR".
     */
    private fun String?.orDefault(default: String): String = if (isNullOrBlank()) default else trim()
    private fun String?.parseBoolean(defaultValue: Boolean): Boolean =
        if (isNullOrBlank()) defaultValue else trim().toBoolean()
}
