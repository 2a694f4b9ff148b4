// Stand-in for IntelliJ's BoundSearchableConfigurable: a settings page whose form is a DialogPanel.
package com.intellij.openapi.options

import com.intellij.openapi.ui.DialogPanel
import javax.swing.JComponent

abstract class BoundSearchableConfigurable(val displayName: String, helpTopic: String) {
    private val panel by lazy { createPanel() }

    abstract fun createPanel(): DialogPanel

    fun createComponent(): JComponent = panel
    open fun apply() = panel.apply()
}
