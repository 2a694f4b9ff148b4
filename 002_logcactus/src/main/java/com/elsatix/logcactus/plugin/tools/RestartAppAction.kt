package com.elsatix.logcactus.plugin.tools

import com.elsatix.logcactus.standalone.ActionResult

/** Restart [pkg] on [serial]. */
internal fun DeviceTools.restartAppAction(serial: String, pkg: String): ActionResult =
    actions.restart(serial, pkg)
