// Stand-in for IntelliJ's ToolWindow (its contents and lifetime) and ToolWindowFactory (the
// plugin.xml entry point that fills a tool window).
package com.intellij.openapi.wm

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.ui.content.ContentManager

interface ToolWindow {
    val contentManager: ContentManager
    val disposable: Disposable
}

interface ToolWindowFactory {
    fun createToolWindowContent(project: Project, toolWindow: ToolWindow)
}
