/*
 * Clears the cache for s and p through deviceTools.actions and returns that ActionResult
 * unchanged.
 */
package com.elsatix.logcactus.plugin.tools

import com.elsatix.logcactus.standalone.ActionResult

internal class ClearCacheAction(
    private val deviceTools: DeviceTools,
    private val s: String,
    private val p: String
) {
    suspend operator fun invoke() : ActionResult {
        return deviceTools.actions.clearCache(s, p)
    }

}
