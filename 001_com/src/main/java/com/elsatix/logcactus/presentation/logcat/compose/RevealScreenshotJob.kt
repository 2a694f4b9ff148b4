package com.elsatix.logcactus.presentation.logcat.compose

import com.elsatix.logcactus.standalone.DeviceActions

import java.io.File

/** Reveals [saved] in the OS file manager. */
internal class RevealScreenshotJob(private val saved: File) {
    fun run() { DeviceActions.revealInFileManager(saved) }
}
