package com.elsatix.logcactus.presentation.logcat.compose

import java.awt.Toolkit
import java.io.ByteArrayInputStream
import java.io.File
import javax.imageio.ImageIO

/**
 * Capture the device screen, write it to a file, and copy it to the system clipboard as a
 * `java.awt` image. Clipboard failures are ignored.
 */
internal suspend fun ComposeUiBridge.saveScreenshot(serial: String): File? {
  val png = deviceActions.screenshot(serial) ?: return null
  val file = deviceActions.saveScreenshot(png)
  runCatching {
    val awtImage = ImageIO.read(ByteArrayInputStream(png)) ?: return@runCatching
    Toolkit.getDefaultToolkit().systemClipboard.setContents(ComposeUiBridge.ImageSelection(awtImage), null)
  }
  return file
}
