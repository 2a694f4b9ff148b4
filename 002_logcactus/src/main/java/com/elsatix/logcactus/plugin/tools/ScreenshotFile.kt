package com.elsatix.logcactus.plugin.tools

import java.io.File

/**
 * Capture [serial]'s screen and save it to a file, or null if the capture failed.
 */
internal fun DeviceTools.screenshotFile(serial: String): File? =
    actions.screenshot(serial)?.let(actions::saveScreenshot)
