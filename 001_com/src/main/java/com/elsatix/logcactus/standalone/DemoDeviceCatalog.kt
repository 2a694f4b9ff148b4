/*
 * Serves a fixed device list: each call builds a fresh one-element list holding the same demo
 * emulator entry.
 */
package com.elsatix.logcactus.standalone

import com.android.tools.idea.logcat.standalone.core.DeviceRef

/** A catalog holding a single fake, online emulator. */
internal class DemoDeviceCatalog : DeviceCatalog {
    override fun listDevices(): List<DeviceRef> =
        listOf(DeviceRef("demo-emulator-5554", "Demo Emulator", "14", "34", true))
}
