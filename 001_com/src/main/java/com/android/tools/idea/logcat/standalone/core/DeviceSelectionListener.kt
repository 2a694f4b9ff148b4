/*
 * Callbacks for device or client selection changes; either argument may be null.
 */
package com.android.tools.idea.logcat.standalone.core

interface DeviceSelectionListener {
    fun onSelectedDeviceChanged(deviceRef: DeviceRef?)

    fun onSelectedClientChanged(clientRef: ClientRef?)
}
