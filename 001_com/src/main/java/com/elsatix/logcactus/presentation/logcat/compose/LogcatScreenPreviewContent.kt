/*
 * Shows the full logcat screen driven by the given bridge.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.runtime.Composable

@Composable
internal fun LogcatScreenPreviewContent(ui: ComposeUiBridge) {
  LogcatComposeScreen(ui = ui)
}
