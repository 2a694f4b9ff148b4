package com.elsatix.logcactus.presentation.logcat.compose

import com.elsatix.logcactus.standalone.ViewSettings

/**
 * Returns the current live view settings.
 */
internal class CurrentSettingsProvider(
  private val owner: ComposeUiBridge,
) : () -> ViewSettings {
  override fun invoke() = owner.currentViewSettings()
}
