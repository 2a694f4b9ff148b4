/*
 * Saves view settings after a 400 ms pause, writing on the IO dispatcher and then recording them
 * as the last saved view.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import com.elsatix.logcactus.standalone.ViewSettings
import com.elsatix.logcactus.standalone.ViewSettingsStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

private suspend fun ComposeUiBridge.saveViewSettingsDebounced(
    store: ViewSettingsStore,
    settings: ViewSettings,
) {
    // If the coroutine is cancelled during this pause, nothing is written.
    delay(400L)
    val before = lastSavedView
    withContext(Dispatchers.IO) { store.saveChanged(before, settings) }
    lastSavedView = settings
}
