/*
 * Returns the current device list by asking the bridge's device catalog.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import com.android.tools.idea.logcat.standalone.core.DeviceRef

internal class RefreshDevicesAction(private val bridge: ComposeUiBridge) {
    suspend operator fun invoke(): List<DeviceRef> = bridge.deviceCatalog.listDevices()
}
