/*
 * Fetches app details for serial and pkg through deviceTools.actions, passing a null result straight
 * back.
 */
package com.elsatix.logcactus.plugin.tools

import com.elsatix.logcactus.standalone.AppDetails

class AppDetailsLoader(
    private val deviceTools: DeviceTools,
    private val serial: String,
    private val pkg: String,
) {
    suspend operator fun invoke(): AppDetails? = deviceTools.actions.appDetails(serial, pkg)

}
