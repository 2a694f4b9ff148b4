/*
 * Stores query history and favorite filters as UTF-8 text files, one entry per line, by default in
 * a .logcactus folder under the user's home directory. Loads trim each line, drop blank ones and
 * turn a missing file or any read error into an empty result. Saves create the parent directory
 * first, write through AtomicFiles and silently drop any failure.
 */
package com.elsatix.logcactus.infrastructure.logcat

import com.elsatix.logcactus.domain.logcat.QueryHistoryRepository
import com.elsatix.logcactus.standalone.AtomicFiles
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

class FileQueryHistoryRepository(
    private val filePath: Path = Paths.get(System.getProperty("user.home"), ".logcactus", "query-history.txt"),
    private val favoritesPath: Path = Paths.get(System.getProperty("user.home"), ".logcactus", "favorite-filters.txt"),
) : QueryHistoryRepository {

    /**
     * Duplicates are removed before take applies the limit, so lines "a", " a ", "b" with limit 2
     * give [a, b]. A negative limit makes take throw, which runCatching also turns into an empty
     * list.
     */
    override fun load(limit: Int): List<String> {
        if (!Files.exists(filePath)) return emptyList()
        return runCatching {
            Files.readAllLines(filePath, StandardCharsets.UTF_8)
                .map(String::trim)
                .filter { it.isNotEmpty() }
                .distinct()
                .take(limit)
        }.getOrDefault(emptyList())
    }

    /**
     * Items are written exactly as given, without the trimming or dedup that load applies, and
     * callers get no signal if nothing was saved.
     */
    override fun save(items: List<String>) {
        runCatching {
            // parent is null for a bare file name, and then no directory is created.
            filePath.parent?.let(Files::createDirectories)
            AtomicFiles.writeLines(filePath, items)
        }
    }

    /**
     * Trimming happens before toSet, so " x" and "x" collapse into one favorite.
     */
    override fun loadFavorites(): Set<String> {
        if (!Files.exists(favoritesPath)) return emptySet()
        return runCatching {
            Files.readAllLines(favoritesPath, StandardCharsets.UTF_8)
                .map(String::trim)
                .filter { it.isNotEmpty() }
                .toSet()
        }.getOrDefault(emptySet())
    }

    override fun saveFavorites(favorites: Set<String>) {
        runCatching {
            favoritesPath.parent?.let(Files::createDirectories)
            AtomicFiles.writeLines(favoritesPath, favorites.toList())
        }
    }
}
