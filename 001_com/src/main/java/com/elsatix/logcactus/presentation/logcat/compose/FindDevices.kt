/*
 * Lists devices through the bridge's device catalog, suspending until it answers.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import com.android.tools.idea.logcat.standalone.core.DeviceRef

internal suspend fun ComposeUiBridge.findDevices(): List<DeviceRef> = deviceCatalog.listDevices()
