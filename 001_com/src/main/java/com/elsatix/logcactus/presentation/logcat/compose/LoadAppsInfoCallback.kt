/*
 * Receives app info for one device and merges it into the bridge's known apps, working on the UI
 * scope.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import com.android.tools.idea.logcat.standalone.core.DeviceRef
import com.elsatix.logcactus.standalone.AppInfo
import kotlinx.coroutines.launch

internal class LoadAppsInfoCallback(private val bridge: ComposeUiBridge, private val device: DeviceRef) : (AppInfo) -> Unit {
    override fun invoke(info: AppInfo) {
        bridge.uiScope.launch {
            // ignore late callbacks from a previous device after a device switch
            if (bridge.appsLoadingForDevice == device.id) {
                // Any entry with the same package name is removed first, so a repeated callback
                // updates that app instead of duplicating it.
                bridge.knownApps = bridge.knownApps.filterNot { it.packageName == info.packageName } + info
            }
        }
    }
}
