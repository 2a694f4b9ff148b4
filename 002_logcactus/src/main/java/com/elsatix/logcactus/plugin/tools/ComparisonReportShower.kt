/*
 * Opens a ReportDialog titled Comparison on the project of deviceTools to display the md text.
 */
package com.elsatix.logcactus.plugin.tools

internal class ComparisonReportShower(
    private val deviceTools: DeviceTools,
    private val md: String
) {
    suspend operator fun invoke() {
        ReportDialog(deviceTools.project, "Comparison", md).show()
    }

}
