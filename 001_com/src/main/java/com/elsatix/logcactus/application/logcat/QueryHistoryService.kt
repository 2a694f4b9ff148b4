/*
 * Keeps a most-recent-first query history capped at limit and a favorites set, saving every change
 * through the repository and returning the new value for the caller to hold.
 */
package com.elsatix.logcactus.application.logcat

import com.elsatix.logcactus.domain.logcat.QueryHistoryRepository

class QueryHistoryService(private val repository: QueryHistoryRepository, private val limit: Int) {

    fun load(): List<String> = repository.load(limit)

    fun loadFavorites(): Set<String> = repository.loadFavorites()

    /**
     * With limit 3, current [b, a, c] and value " a " give [a, b, c]: the trimmed value moves to
     * the front and its old copy is dropped.
     */
    fun push(current: List<String>, value: String): List<String> {
        if (value.isBlank()) return current
        val normalized = value.trim()
        val updated = ArrayList<String>(limit).apply {
            add(normalized)
            for (item in current) {
                if (item != normalized && size < limit) {
                    add(item)
                }
            }
        }
        repository.save(updated)
        return updated
    }

    fun toggleFavorite(favorites: Set<String>, value: String): Set<String> {
        if (value.isBlank()) return favorites
        val normalized = value.trim()
        val updated = if (favorites.contains(normalized)) {
            favorites - normalized
        } else {
            favorites + normalized
        }
        repository.saveFavorites(updated)
        return updated
    }

    fun remove(current: List<String>, value: String): List<String> {
        // Matches the exact string, with none of the trimming or blank check that push applies.
        val updated = current.filterNot { it == value }
        repository.save(updated)
        return updated
    }

    fun clear(): List<String> {
        repository.save(emptyList())
        return emptyList()
    }
}
