/*
 * Adds or replaces one app in the known-apps list, but only while apps are being loaded for that
 * device.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import com.android.tools.idea.logcat.standalone.core.DeviceRef
import com.elsatix.logcactus.standalone.AppInfo

internal fun ComposeUiBridge.addLoadedApp(device: DeviceRef, info: AppInfo) {
    if (appsLoadingForDevice != device.id) return
    // Removing any entry with the same package name first keeps one entry per package, with the
    // newest at the end.
    knownApps = (knownApps.filterNot { it.packageName == info.packageName } + info)
}
