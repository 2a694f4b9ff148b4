/*
 * Holds a query and runs the suspending openGoogleSearch with it, so callers need a coroutine.
 */
package com.elsatix.logcactus.presentation.logcat.compose

internal class GoogleSearchAction(
    private val query: String,
) {
    suspend operator fun invoke() {
        openGoogleSearch(query)
    }
}
