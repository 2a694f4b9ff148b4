/*
 * Force-stops pkg for serial through deviceTools.actions and returns that ActionResult unchanged to the
 * caller.
 */
package com.elsatix.logcactus.plugin.tools

import com.elsatix.logcactus.standalone.ActionResult

internal class ForceStopAction(
    private val deviceTools: DeviceTools,
    private val serial: String,
    private val pkg: String
) {
    suspend operator fun invoke() :ActionResult {
        return deviceTools.actions.forceStop(serial, pkg)
    }

}
