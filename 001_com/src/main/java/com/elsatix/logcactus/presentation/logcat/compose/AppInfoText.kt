package com.elsatix.logcactus.presentation.logcat.compose

/** Text describing the target package's details, or a notice when there is no target or no info. */
internal class AppInfoText(
    private val bridge: ComposeUiBridge,
    private val serial: String?,
    private val known: String?,
) {
    suspend fun run(): String {
        val pkg = bridge.resolvePackage(serial, known)
        if (pkg.isBlank()) return "No target app: open your app on the device or pick a process in the filter"
        return bridge.deviceActions.appDetails(serial ?: return "No device selected", pkg)?.toText() ?: "No package info for $pkg"
    }

}
