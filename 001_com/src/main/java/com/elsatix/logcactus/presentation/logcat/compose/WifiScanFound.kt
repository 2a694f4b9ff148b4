/*
 * Returns the mDNS service list from the bridge's wifiAdb scan, unchanged.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import com.elsatix.logcactus.standalone.MdnsService

internal suspend fun ComposeUiBridge.wifiScanFound(): List<MdnsService> = wifiAdb.scan()
