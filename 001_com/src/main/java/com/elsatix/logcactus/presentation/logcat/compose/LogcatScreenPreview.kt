/*
 * Shows the logcat screen in the Compose preview pane, backed by one fixed emulator device.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.android.tools.idea.logcat.standalone.core.DeviceRef
import com.elsatix.logcactus.standalone.DeviceCatalog
import com.elsatix.logcactus.standalone.SimpleDeviceProvider

@Preview(showBackground = true, widthDp = 1100, heightDp = 720)
@Composable
private fun LogcatScreenPreview() {
  val device = DeviceRef("emulator", "emulator — 12.0")
  // Provider and catalog are built from the same device, so the listed entry has the same id and
  // name.
  val ui = ComposeUiBridge(SimpleDeviceProvider(device.id, device.displayName), DeviceCatalog { listOf(device) })
  LogcatScreenPreviewContent(ui)
}
