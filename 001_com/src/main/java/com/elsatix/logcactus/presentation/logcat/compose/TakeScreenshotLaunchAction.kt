/*
 * Launches takeScreenshotRevealBlock on workerScope with the IO dispatcher, without waiting for it
 * to finish.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal fun ComposeUiBridge.takeScreenshotLaunchAction(f: File) {
    workerScope.launch(Dispatchers.IO) { takeScreenshotRevealBlock(f) }
}
