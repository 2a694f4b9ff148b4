/*
 * The plugin's start: the tool window "LogCactus" registered in plugin.xml is filled by LogcatTabs.
 */
package com.elsatix.logcactus.plugin

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory

class LogcatToolWindowFactory : ToolWindowFactory {
    override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
        LogcatTabs(project, toolWindow).install()
    }
}
