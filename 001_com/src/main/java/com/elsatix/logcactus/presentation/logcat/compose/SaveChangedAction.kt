package com.elsatix.logcactus.presentation.logcat.compose

import com.elsatix.logcactus.standalone.ViewSettings
import com.elsatix.logcactus.standalone.ViewSettingsStore

/**
 * An action that persists what changed between [before] and [settings].
 */
internal class SaveChangedAction(
  private val store: ViewSettingsStore,
  private val before: ViewSettings?,
  private val settings: ViewSettings,
) {
  suspend operator fun invoke() {
    store.saveChanged(before, settings)
  }
}
