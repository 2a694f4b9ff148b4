/*
 * Clears the cache for serial and pkg through deviceTools.actions and returns that ActionResult
 * unchanged.
 */
package com.elsatix.logcactus.plugin.tools

import com.elsatix.logcactus.standalone.ActionResult

internal class ClearCacheAction(
    private val deviceTools: DeviceTools,
    private val serial: String,
    private val pkg: String
) {
    suspend operator fun invoke() : ActionResult {
        return deviceTools.actions.clearCache(serial, pkg)
    }

}
