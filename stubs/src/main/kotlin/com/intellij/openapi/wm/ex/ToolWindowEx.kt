// Stand-in for IntelliJ's ToolWindowEx: a tool window whose tab strip carries actions ("+").
package com.intellij.openapi.wm.ex

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.wm.ToolWindow

interface ToolWindowEx : ToolWindow {
    fun setTabActions(vararg actions: AnAction)
}
