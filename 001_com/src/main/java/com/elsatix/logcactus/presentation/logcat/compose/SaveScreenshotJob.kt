package com.elsatix.logcactus.presentation.logcat.compose

import java.awt.Toolkit
import java.io.ByteArrayInputStream
import java.io.File

import javax.imageio.ImageIO

/**
 * Captures [serial], saves it, puts the image on the clipboard, and returns the saved
 * file (null if the capture failed).
 */
internal class SaveScreenshotJob(
    private val bridge: ComposeUiBridge,
    private val serial: String,
) {
    fun run(): File? {
        val raw = bridge.deviceActions.screenshot(serial) ?: return null
        val file = bridge.deviceActions.saveScreenshot(raw)
        // Clipboard is best-effort.
        runCatching {
            val img = ImageIO.read(ByteArrayInputStream(raw))
            Toolkit.getDefaultToolkit().systemClipboard
                .setContents(ComposeUiBridge.ImageSelection(img!!), null)
        }
        return file
    }
}
