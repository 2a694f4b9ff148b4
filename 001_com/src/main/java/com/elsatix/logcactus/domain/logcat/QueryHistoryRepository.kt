/*
 * Persists query history, loaded up to a limit, and a favorites set.
 */
package com.elsatix.logcactus.domain.logcat

interface QueryHistoryRepository {
    fun load(limit: Int): List<String>
    fun save(items: List<String>)
    fun loadFavorites(): Set<String>
    fun saveFavorites(favorites: Set<String>)
}
