/*
 * Disconnects the wireless ADB connection for serial using a new WifiAdb instance and returns its
 * ActionResult.
 */
package com.elsatix.logcactus.plugin.tools

import com.elsatix.logcactus.standalone.ActionResult
import com.elsatix.logcactus.standalone.WifiAdb

internal class WifiDisconnect(
private val serial: String
) {
    suspend operator fun invoke(): ActionResult {
        return WifiAdb().disconnect(serial)
    }

}
