package com.elsatix.logcactus.presentation.logcat.compose

import com.android.tools.idea.logcat.standalone.core.DeviceRef
import com.elsatix.logcactus.standalone.ActionResult

/** Runs [block] and returns its result together with the refreshed device list. */
internal class WifiRunJob(
    private val block: () -> Pair<ActionResult, String>,
    private val bridge: ComposeUiBridge,
) {
    fun run(): Triple<ActionResult, String, List<DeviceRef>> {
        val (result, serial) = block()
        val refreshed = bridge.deviceCatalog.listDevices()
        return Triple(result, serial, refreshed)
    }
}
