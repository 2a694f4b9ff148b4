/*
 * Shows an App info dialog on the project of deviceTools, containing the text of details, or a
 * message naming pkg when details is null.
 */
package com.elsatix.logcactus.plugin.tools

import com.elsatix.logcactus.standalone.AppDetails
import com.intellij.openapi.ui.Messages

internal class AppInfoMessage(private val deviceTools: DeviceTools, private val details: AppDetails?, private val pkg: String) {
    suspend operator fun invoke() {
        		if (details == null) Messages.showInfoMessage(deviceTools.project, "No details for $pkg", "App info")
		else Messages.showInfoMessage(deviceTools.project, details.toText(), "App info")
	}
}
