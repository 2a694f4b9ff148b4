// Stand-in for IntelliJ's DialogPanel: a Swing panel built by the UI DSL whose bound fields are
// written back on apply.
package com.intellij.openapi.ui

import javax.swing.BoxLayout
import javax.swing.JPanel

class DialogPanel : JPanel() {
    private val appliers = ArrayList<() -> Unit>()

    init { layout = BoxLayout(this, BoxLayout.Y_AXIS) }

    internal fun onApply(write: () -> Unit) { appliers += write }

    fun apply() = appliers.forEach { it() }
}
