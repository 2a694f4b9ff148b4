/*
 * Runs a device action only once a target package is resolved for the serial. A blank package
 * returns a failed result with guidance and never calls the block.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import com.elsatix.logcactus.standalone.ActionResult

internal suspend fun ComposeUiBridge.runDeviceAction(
  serial: String,
  known: String,
  block: (String, String) -> ActionResult,
): ActionResult {
  val pkg = resolvePackage(serial, known)
  return if (pkg.isBlank()) ActionResult(false, "No target app: open your app on the device or pick a process in the filter")
  else block(serial, pkg)
}
