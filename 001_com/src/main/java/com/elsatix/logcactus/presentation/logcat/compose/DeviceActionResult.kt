package com.elsatix.logcactus.presentation.logcat.compose

import com.elsatix.logcactus.standalone.ActionResult

/**
 * Resolve the target app's package on [serial] and run [block]; refuse with a clear
 * message when no package can be determined.
 */
internal class DeviceActionResult(
  private val owner: ComposeUiBridge,
  private val serial: String,
  private val known: String,
  private val block: (String, String) -> ActionResult,
) {
  suspend operator fun invoke(): ActionResult {
    val pkg = owner.resolvePackage(serial, known)
    return if (pkg.isBlank()) {
      ActionResult(false, "No target app: open your app on the device or pick a process in the filter")
    } else {
      block(serial, pkg)
    }
  }
}
