/*
 * Returns the target package's detail text, or a message when no package resolves or no details
 * exist for it.
 */
package com.elsatix.logcactus.presentation.logcat.compose

internal fun ComposeUiBridge.showAppInfoTextBlock(serial: String, known: String?): String {
    val pkg = resolvePackage(serial, known).ifBlank {
        return "No target app: open your app on the device or pick a process in the filter"
    }
    return deviceActions.appDetails(serial, pkg)?.toText()
        ?: "No package info for $pkg"
}
