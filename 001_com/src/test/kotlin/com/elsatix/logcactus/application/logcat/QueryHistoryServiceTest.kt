/*
 * Checks QueryHistoryService over a file repository in a temp directory with a history limit of 3,
 * and checks that a new instance reads what an earlier one wrote.
 */
package com.elsatix.logcactus.application.logcat

import com.elsatix.logcactus.infrastructure.logcat.FileQueryHistoryRepository
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals

class QueryHistoryServiceTest {
    private val dir = Files.createTempDirectory("history")
    private fun service() = QueryHistoryService(FileQueryHistoryRepository(dir.resolve("h.txt"), dir.resolve("f.txt")), 3)

    @Test
    fun historyAndFavouritesAreKeptAcrossInstances() {
        val first = service()
        var history = first.push(emptyList(), "tag:A")
        history = first.push(history, " tag:B ")
        history = first.push(history, "tag:C")
        history = first.push(history, "tag:A")
        history = first.push(history, "tag:D")
        history = first.push(history, "  ")
        // Pushes trim the query, skip blank input, move a repeat to the front and drop the oldest
        // beyond three: A, B, C, A, D gives D, A, C.
        assertEquals(listOf("tag:D", "tag:A", "tag:C"), history)
        // Toggling a query twice removes it again, and `tag:A ` is stored trimmed.
        assertEquals(setOf("tag:A"), first.toggleFavorite(first.toggleFavorite(emptySet(), "tag:A "), "tag:B").let { first.toggleFavorite(it, "tag:B") })

        val second = service()
        assertEquals(listOf("tag:D", "tag:A", "tag:C"), second.load())
        assertEquals(setOf("tag:A"), second.loadFavorites())
        assertEquals(listOf("tag:D", "tag:C"), second.remove(second.load(), "tag:A"))
        assertEquals(listOf("tag:D", "tag:C"), service().load())
        second.clear()
        assertEquals(emptyList(), service().load())
    }
}
