package com.elsatix.logcactus.presentation.logcat.compose

import com.elsatix.logcactus.standalone.ActionResult

internal class OpenDeepLinkAction(private val bridge: ComposeUiBridge, private val serial: String, private val uri: String) {
    suspend operator fun invoke(): ActionResult = bridge.deviceActions.openDeepLink(serial, uri, null)
}
