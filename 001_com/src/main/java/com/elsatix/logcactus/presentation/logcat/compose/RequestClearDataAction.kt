package com.elsatix.logcactus.presentation.logcat.compose

import com.elsatix.logcactus.standalone.ActionResult

internal class RequestClearDataAction(private val bridge: ComposeUiBridge, private val serial: String, private val pkg: String) {
    suspend operator fun invoke(): ActionResult {
        return bridge.deviceActions.clearData(serial, pkg)
    }
}
