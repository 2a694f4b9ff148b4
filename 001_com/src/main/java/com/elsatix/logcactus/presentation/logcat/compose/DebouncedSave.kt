package com.elsatix.logcactus.presentation.logcat.compose

import com.elsatix.logcactus.standalone.ViewSettings
import com.elsatix.logcactus.standalone.ViewSettingsStore

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Waits briefly, saves the changed settings on the IO dispatcher and remembers them as the last saved ones.
 */
internal class DebouncedSave(
  private val owner: ComposeUiBridge,
  private val store: ViewSettingsStore,
) {
  suspend operator fun invoke(settings: ViewSettings) {
    delay(400L)
    val before = owner.lastSavedView
    withContext(Dispatchers.IO) { SaveChangedAction(store, before, settings)() }
    owner.lastSavedView = settings
  }
}
