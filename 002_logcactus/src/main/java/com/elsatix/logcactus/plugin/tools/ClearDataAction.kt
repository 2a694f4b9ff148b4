/*
 * Clears app data for s and p through deviceTools.actions and returns that ActionResult; nothing
 * here asks the user first.
 */
package com.elsatix.logcactus.plugin.tools

import com.elsatix.logcactus.standalone.ActionResult

internal class ClearDataAction(
    private val deviceTools: DeviceTools,
    private val s: String,
    private val p: String
) {
    suspend operator fun invoke(): ActionResult {
        return deviceTools.actions.clearData(s, p)
    }

}
