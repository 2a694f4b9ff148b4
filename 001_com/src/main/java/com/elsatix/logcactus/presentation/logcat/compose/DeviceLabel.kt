/*
 * Builds a one-line device name and skips any version part that is blank.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import com.android.tools.idea.logcat.standalone.core.DeviceRef

/** "Pixel 7, Android 14 (API 34)". */
internal fun deviceLabel(device: DeviceRef): String = buildString {
    // A blank display name falls back to the device id, for example "emulator-5554, Android 14".
    append(device.displayName.ifBlank { device.id })
    if (device.androidVersion.isNotBlank()) append(", Android ").append(device.androidVersion)
    if (device.apiLevel.isNotBlank()) append(" (API ").append(device.apiLevel).append(')')
}
