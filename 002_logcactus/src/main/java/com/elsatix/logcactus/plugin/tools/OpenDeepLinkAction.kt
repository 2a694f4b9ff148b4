/*
 * Opens the deep link uri through deviceTools.actions for serial and pkg, keeping the constructor's order
 * of serial, uri and pkg.
 */
package com.elsatix.logcactus.plugin.tools

import com.elsatix.logcactus.standalone.ActionResult

internal class OpenDeepLinkAction(
    private val deviceTools: DeviceTools,
    private val serial: String,
    private val uri: String,
    private val pkg: String
) {
    suspend operator fun invoke(): ActionResult {
        return deviceTools.actions.openDeepLink(serial, uri, pkg)
    }

}
