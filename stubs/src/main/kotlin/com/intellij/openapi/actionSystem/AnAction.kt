// Stand-in for IntelliJ's AnAction and AnActionEvent: an action with a text, run by the host.
package com.intellij.openapi.actionSystem

import javax.swing.Icon

abstract class AnAction(val templateText: String?, description: String?, val icon: Icon?) {
    abstract fun actionPerformed(e: AnActionEvent)
}

class AnActionEvent
