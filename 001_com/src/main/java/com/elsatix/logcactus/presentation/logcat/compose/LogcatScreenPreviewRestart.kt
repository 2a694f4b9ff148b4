package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview

@Preview(showBackground = true, widthDp = 1100, heightDp = 720)
@Composable
private fun LogcatScreenPreview() {
  val ui = ComposeUiBridge(deviceList = listOf("emulator — 12.0"), selectedDevice = "emulator — 12.0")
  LogcatScreenPreviewContent(ui)
}
