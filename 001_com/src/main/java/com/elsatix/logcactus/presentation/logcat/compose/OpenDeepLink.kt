/*
 * Asks the device actions to open the given URI on the device with this serial.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import com.elsatix.logcactus.standalone.ActionResult

internal suspend fun ComposeUiBridge.openDeepLinkAction(serial: String, uri: String): ActionResult =
    deviceActions.openDeepLink(serial, uri, null)
