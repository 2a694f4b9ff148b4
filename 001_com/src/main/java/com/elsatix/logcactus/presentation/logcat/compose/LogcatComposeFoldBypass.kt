/*
 * Lets search bypass row folding only while the search panel is open and the query is non-empty.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.runtime.MutableState

internal suspend fun LogcatComposeFoldBypass(
    ui: ComposeUiBridge,
    searchOpen: MutableState<Boolean>,
    searchQuery: MutableState<String>
) {
    ui.foldBypassForSearch = searchOpen.value && searchQuery.value.length.let { it > 0 }
}
