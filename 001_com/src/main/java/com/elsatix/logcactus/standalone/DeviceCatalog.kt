/*
 * Declares the single-method source of device lists; because it is a fun interface, a lambda can
 * implement it.
 */
package com.elsatix.logcactus.standalone

import com.android.tools.idea.logcat.standalone.core.DeviceRef

/** Supplies the connected devices. */
fun interface DeviceCatalog {
    fun listDevices(): List<DeviceRef>
}
