/*
 * Returns the device list reported by the device catalog.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import com.android.tools.idea.logcat.standalone.core.DeviceRef

private fun ComposeUiBridge.listDevices(): List<DeviceRef> = deviceCatalog.listDevices()
