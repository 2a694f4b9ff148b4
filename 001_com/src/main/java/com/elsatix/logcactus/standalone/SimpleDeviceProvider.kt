/*
 * Holds one device and one client selection, seeded from the constructor arguments, and reports
 * changes to registered listeners. selectDevice and selectClient store the new value and then
 * notify every listener, while selectDeviceSilently stores both values without notifying anyone.
 */
package com.elsatix.logcactus.standalone

import com.android.tools.idea.logcat.standalone.core.ClientRef
import com.android.tools.idea.logcat.standalone.core.DeviceProvider
import com.android.tools.idea.logcat.standalone.core.DeviceRef
import com.android.tools.idea.logcat.standalone.core.DeviceSelectionListener
import com.android.tools.idea.logcat.standalone.core.Subscription

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Minimal [DeviceProvider] that reports a single fixed device and client
 * and notifies listeners when they change via [selectDevice]/[selectClient].
 *
 * It does not enumerate real ADB devices.
 */
class SimpleDeviceProvider(
  deviceId: String = "demo-emulator-5554",
  deviceName: String = "Demo Emulator",
  pid: Int = 12345,
  packageName: String = "com.example.app",
) : DeviceProvider {

  private var selectedDevice: DeviceRef? = DeviceRef(deviceId, deviceName)
  private var selectedClient: ClientRef? = ClientRef(pid, packageName)
  /**
   * CopyOnWriteArrayList iterates over a snapshot, so a listener can unsubscribe during
   * notification without a ConcurrentModificationException.
   */
  private val listeners = CopyOnWriteArrayList<DeviceSelectionListener>()

  override fun selectedDevice(): DeviceRef? = selectedDevice
  override fun selectedClient(): ClientRef? = selectedClient

  override fun addListener(listener: DeviceSelectionListener): Subscription {
    listeners.add(listener)
    return Subscription { listeners.remove(listener) }
  }

  fun selectDevice(device: DeviceRef?) {
    selectedDevice = device
    listeners.forEach { it.onSelectedDeviceChanged(device) }
  }

  fun selectClient(client: ClientRef?) {
    selectedClient = client
    listeners.forEach { it.onSelectedClientChanged(client) }
  }

  /**
   * Listeners get no callback here, so they keep whatever selection they last saw until they query
   * again.
   */
  fun selectDeviceSilently(device: DeviceRef?, client: ClientRef?) {
    selectedDevice = device
    selectedClient = client
  }
}
