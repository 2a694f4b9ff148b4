/*
 * Clears app data for serial and pkg through deviceTools.actions and returns that ActionResult; nothing
 * here asks the user first.
 */
package com.elsatix.logcactus.plugin.tools

import com.elsatix.logcactus.standalone.ActionResult

internal class ClearDataAction(
    private val deviceTools: DeviceTools,
    private val serial: String,
    private val pkg: String
) {
    suspend operator fun invoke(): ActionResult {
        return deviceTools.actions.clearData(serial, pkg)
    }

}
