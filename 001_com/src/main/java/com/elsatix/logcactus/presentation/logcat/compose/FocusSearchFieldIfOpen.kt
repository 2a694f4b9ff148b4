/*
 * Requests focus for the search field, but only while the search-open flag is true.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

internal suspend fun focusSearchFieldIfOpen(
    searchOpen: MutableState<Boolean>,
    searchFieldFocusRequester: FocusRequester,
) {
    if (searchOpen.value) {
        // Any exception thrown by requestFocus is swallowed here.
        runCatching { searchFieldFocusRequester.requestFocus() }
    }
}
