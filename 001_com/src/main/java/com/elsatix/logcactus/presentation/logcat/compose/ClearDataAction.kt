package com.elsatix.logcactus.presentation.logcat.compose

import com.elsatix.logcactus.standalone.ActionResult

/** Clear the app's data through the device actions. */
internal class ClearDataAction(
    private val bridge: ComposeUiBridge,
    private val serial: String,
    private val pkg: String,
) {
    suspend fun run(): ActionResult = bridge.deviceActions.clearData(serial, pkg)

}
