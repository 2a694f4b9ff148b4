/*
 * Fetches app details for s and p through deviceTools.actions, passing a null result straight
 * back.
 */
package com.elsatix.logcactus.plugin.tools

import com.elsatix.logcactus.standalone.AppDetails

class AppDetailsLoader(
    private val deviceTools: DeviceTools,
    private val s: String,
    private val p: String,
) {
    suspend operator fun invoke(): AppDetails? = deviceTools.let { it.actions.appDetails(s, p) }

}
