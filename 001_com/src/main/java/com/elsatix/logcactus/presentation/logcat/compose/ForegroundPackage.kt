package com.elsatix.logcactus.presentation.logcat.compose

/** The package currently in the foreground on the device, as reported by the foreground tracker. */
internal class ForegroundPackage(
    private val bridge: ComposeUiBridge,
    private val serial: String,
) {
    suspend fun run() = bridge.foregroundTracker.current(serial)

}
