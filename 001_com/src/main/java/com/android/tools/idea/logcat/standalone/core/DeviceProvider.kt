/*
 * Exposes the selected device and client and subscribes listeners to selection changes.
 */
package com.android.tools.idea.logcat.standalone.core

interface DeviceProvider {
    fun selectedDevice(): DeviceRef?

    fun selectedClient(): ClientRef?

    fun addListener(listener: DeviceSelectionListener): Subscription
}
