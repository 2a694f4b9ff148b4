/*
 * Passes the given file to DeviceActions.revealInFileManager and returns nothing.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import com.elsatix.logcactus.standalone.DeviceActions
import java.io.File

internal fun ComposeUiBridge.takeScreenshotRevealBlock(f: File) {
    DeviceActions.revealInFileManager(f)
}
