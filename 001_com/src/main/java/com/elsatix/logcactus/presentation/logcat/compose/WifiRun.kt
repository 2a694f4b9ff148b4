/*
 * Runs a caller's block, then returns its result and serial together with the device list from the
 * catalog.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import com.android.tools.idea.logcat.standalone.core.DeviceRef
import com.elsatix.logcactus.standalone.ActionResult

internal suspend fun ComposeUiBridge.wifiRunWithDevices(block: () -> Pair<ActionResult, String>): Triple<ActionResult, String, List<DeviceRef>> {
  // The block runs before the devices are listed.
  val (res, serial) = block()
  return Triple(res, serial, deviceCatalog.listDevices())
}
