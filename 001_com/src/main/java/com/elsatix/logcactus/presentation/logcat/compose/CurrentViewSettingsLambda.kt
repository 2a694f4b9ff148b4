/*
 * Adapts the bridge into a no-argument function, so each call asks the bridge for its current view
 * settings anew.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import com.elsatix.logcactus.standalone.ViewSettings

private class CurrentViewSettingsLambda(
      private val bridge: ComposeUiBridge,
  ) : () -> ViewSettings {
      override fun invoke(): ViewSettings = bridge.currentViewSettings()
  }
