package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

internal suspend fun focusSearchFieldIfOpen(
    searchOpenDelegate: MutableState<Boolean>,
    searchFieldFocusRequester: FocusRequester,
) {
    if (searchOpenDelegate.value) {
        runCatching { searchFieldFocusRequester.requestFocus() }
    }
}
