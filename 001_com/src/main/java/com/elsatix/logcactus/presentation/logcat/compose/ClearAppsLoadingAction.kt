/*
 * Ends the apps-loading state for one device, but leaves the marker untouched if it already points
 * at another device.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import com.android.tools.idea.logcat.standalone.core.DeviceRef

internal class ClearAppsLoadingAction(private val bridge: ComposeUiBridge, private val device: DeviceRef) {
    suspend operator fun invoke() {
        if (bridge.appsLoadingForDevice == device.id) bridge.appsLoadingForDevice = null
    }
}
