/*
 * Persists a list of saved filters as flat properties: a "count" key plus "filter.<index>.<field>"
 * keys. save writes each nullable string only when it is non-null and always writes the three
 * regex flags. load walks indices 0 until count and turns missing or empty strings back into null,
 * so an empty-string field comes back as null. Read failures give an empty list, and write or
 * directory failures are ignored.
 */
package com.elsatix.logcactus.standalone

import com.android.tools.idea.logcat.standalone.core.SavedFiltersStore
import com.android.tools.idea.logcat.standalone.core.SavedLogcatFilter
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.Properties

/**
 * Persists the user's saved logcat filters in a plain indexed `key=value` file
 * under the user's home directory (`~/.logcactus/saved-filters.properties`).
 */
class FileSavedFiltersStore(private val filePath: Path) : SavedFiltersStore {

    constructor() : this(Paths.get(System.getProperty("user.home"), ".logcactus", "saved-filters.properties"))

    override fun load(): List<SavedLogcatFilter> {
        if (!Files.exists(filePath)) return emptyList()
        val props = Properties()
        runCatching { Files.newInputStream(filePath).use { props.load(it) } }
            .getOrElse { return emptyList() }
        // A missing or non-numeric count gives 0, so no filters are read.
        val count = props.getProperty("count").parseInt(default = 0)
        // The coercion guards the capacity against a negative count such as "-3". repeat then runs
        // zero times and the result is an empty list.
        val result = ArrayList<SavedLogcatFilter>(count.coerceAtLeast(0))
        // If count exceeds the stored entries, the extra indices produce filters with null strings
        // and all flags true.
        repeat(count) { index ->
            result += SavedLogcatFilter(
                name = props.getProperty(key(index, "name")).nullable(),
                logMessagePattern = props.getProperty(key(index, "message")).nullable(),
                isLogMessageRegex = props.getProperty(key(index, "messageRegex")).parseBoolean(default = true),
                logLevel = props.getProperty(key(index, "level")).nullable(),
                logTagPattern = props.getProperty(key(index, "tag")).nullable(),
                isLogTagRegex = props.getProperty(key(index, "tagRegex")).parseBoolean(default = true),
                pid = props.getProperty(key(index, "pid")).nullable(),
                packageNamePattern = props.getProperty(key(index, "package")).nullable(),
                isPackageNameRegex = props.getProperty(key(index, "packageRegex")).parseBoolean(default = true),
            )
        }
        return result
    }

    override fun save(filters: List<SavedLogcatFilter>) {
        val parent = filePath.parent ?: return
        runCatching { Files.createDirectories(parent) }.getOrElse { return }
        val props = Properties().apply {
            // count records the list size. For example, two filters give keys filter.0.* and
            // filter.1.*.
            setProperty("count", filters.size.toString())
            filters.forEachIndexed { index, filter ->
                filter.name?.let { setProperty(key(index, "name"), it) }
                filter.logMessagePattern?.let { setProperty(key(index, "message"), it) }
                setProperty(key(index, "messageRegex"), filter.isLogMessageRegex.toString())
                filter.logLevel?.let { setProperty(key(index, "level"), it) }
                filter.logTagPattern?.let { setProperty(key(index, "tag"), it) }
                setProperty(key(index, "tagRegex"), filter.isLogTagRegex.toString())
                filter.pid?.let { setProperty(key(index, "pid"), it) }
                filter.packageNamePattern?.let { setProperty(key(index, "package"), it) }
                setProperty(key(index, "packageRegex"), filter.isPackageNameRegex.toString())
            }
        }
        runCatching { AtomicFiles.write(filePath) { out -> props.store(out, "LogCactus saved filters") } }
    }

    /**
     * For example, key(3, "tag") is "filter.3.tag".
     */
    private fun key(index: Int, field: String): String = "filter.$index.$field"

    /**
     * The value is trimmed first, so " 4 " parses as 4; "x" gives the default.
     */
    private fun String?.parseInt(default: Int): Int = if (isNullOrBlank()) default else trim().toIntOrNull() ?: default
    private fun String?.parseBoolean(default: Boolean): Boolean = if (isNullOrBlank()) default else trim().toBoolean()
    /**
     * Only an empty string becomes null; a whitespace-only value is kept as it is.
     */
    private fun String?.nullable(): String? = if (isNullOrEmpty()) null else this
}
