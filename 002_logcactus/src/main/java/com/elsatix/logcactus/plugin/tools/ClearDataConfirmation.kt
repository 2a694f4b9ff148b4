/*
 * Asks the user, in a warning dialog on the project, whether all data of pkg should be erased.
 */
package com.elsatix.logcactus.plugin.tools

import com.intellij.openapi.ui.Messages

internal class ClearDataConfirmation(
    private val deviceTools: DeviceTools,
   private val pkg: String
) {
    suspend operator fun invoke(): Boolean {
        // Only the Clear data button yields Messages.YES and so true; any other answer gives
        // false.
        return Messages.showYesNoDialog(
            deviceTools.project,
            "All data of $pkg (accounts, databases, settings) will be erased. This cannot be undone.",
            "Clear App Data", "Clear data", "Cancel", Messages.getWarningIcon()
        ) == Messages.YES
    }

}
