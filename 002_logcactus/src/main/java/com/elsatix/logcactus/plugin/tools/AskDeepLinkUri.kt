package com.elsatix.logcactus.plugin.tools

import com.intellij.openapi.ui.Messages

/**
 * Ask the user for a deep link URI to open on the device.
 */
internal fun DeviceTools.askDeepLinkUri(): String? =
    Messages.showInputDialog(
        project,
        "URI to open on the device:",
        "Open Deep Link",
        null,
        "",
        null,
    )
