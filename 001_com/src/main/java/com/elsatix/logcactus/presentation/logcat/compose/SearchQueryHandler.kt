/*
 * Stores each edited search text into shared state, replacing the old query whole, even with an
 * empty string.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.runtime.MutableState

internal class SearchQueryHandler(
    private val searchQuery: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(newValue: String) {
        searchQuery.value = newValue
    }
}
