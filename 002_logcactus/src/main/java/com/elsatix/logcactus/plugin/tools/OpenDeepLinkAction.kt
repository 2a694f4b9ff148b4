/*
 * Opens the deep link uri through deviceTools.actions for s and p, keeping the constructor's order
 * of s, uri and p.
 */
package com.elsatix.logcactus.plugin.tools

import com.elsatix.logcactus.standalone.ActionResult

internal class OpenDeepLinkAction(
    private val deviceTools: DeviceTools,
    private val s: String,
    private val uri: String,
    private val p: String
) {
    suspend operator fun invoke(): ActionResult {
        return deviceTools.actions.openDeepLink(s, uri, p)
    }

}
