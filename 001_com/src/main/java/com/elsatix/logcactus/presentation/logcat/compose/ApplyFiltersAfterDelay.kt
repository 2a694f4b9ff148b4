/*
 * Suspends 100 ms, then calls applyFilters(false) on the bridge.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import kotlinx.coroutines.delay

internal suspend fun applyFiltersAfterDelay(ui: ComposeUiBridge) {
    delay(100)
    ui.applyFilters(false)
}
