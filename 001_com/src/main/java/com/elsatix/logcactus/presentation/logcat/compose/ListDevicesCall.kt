package com.elsatix.logcactus.presentation.logcat.compose

import com.android.tools.idea.logcat.standalone.core.DeviceRef

/**
 * A thin wrapper to call listDevices as a lambda.
 */
internal class ListDevicesCall(private val owner: ComposeUiBridge) {
  suspend operator fun invoke(): List<DeviceRef> = owner.deviceCatalog.listDevices()
}
