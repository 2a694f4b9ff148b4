/*
 * Koin module registering singleton device catalog, device provider and preferences store, chosen
 * from system properties.
 */
package com.elsatix.logcactus.infrastructure.di

import com.android.tools.idea.logcat.standalone.core.PreferencesStore
import com.elsatix.logcactus.standalone.AdbDeviceCatalog
import com.elsatix.logcactus.standalone.DemoDeviceCatalog
import com.elsatix.logcactus.standalone.DeviceCatalog
import com.elsatix.logcactus.standalone.FilePreferencesStore
import com.elsatix.logcactus.standalone.SimpleDeviceProvider
import org.koin.dsl.module

val logcatAppModule = module {
    single<DeviceCatalog> {
        // Backend "adb", the default, is trimmed and case-insensitive and selects the adb catalog;
        // any other value selects the demo one.
        when (System.getProperty("logcactus.backend", "adb").trim().lowercase()) {
            "adb" -> AdbDeviceCatalog()
            else -> DemoDeviceCatalog()
        }
    }
    single<SimpleDeviceProvider> {
        val packageName = System.getProperty("logcactus.package", "com.example.app")
        val pid = Integer.getInteger("logcactus.pid", 12345)
        // Devices are listed once, when the provider is first resolved; with none a placeholder
        // device is used, otherwise the first listed one.
        val devices = get<DeviceCatalog>().listDevices()
        if (devices.isEmpty()) {
            SimpleDeviceProvider("no-device", "No Devices", pid, packageName)
        } else {
            val first = devices.first()
            SimpleDeviceProvider(first.id, first.displayName, pid, packageName)
        }
    }
    single<PreferencesStore> { FilePreferencesStore() }
}
