// Stand-in for Jewel's bridge addComposeTab: a ComposePanel showing the content, added to the tool
// window as a new tab.
package org.jetbrains.jewel.bridge

import androidx.compose.runtime.Composable
import androidx.compose.ui.awt.ComposePanel
import com.intellij.openapi.wm.ToolWindow

fun ToolWindow.addComposeTab(
    tabDisplayName: String?,
    isLockable: Boolean,
    isCloseable: Boolean,
    focusOnClickInside: Boolean,
    content: @Composable () -> Unit,
) {
    val panel = ComposePanel().apply {
        background = java.awt.Color.WHITE
        setContent(content)
    }
    val tab = contentManager.factory.createContent(panel, tabDisplayName, isLockable)
    tab.isCloseable = isCloseable
    contentManager.addContent(tab)
}
