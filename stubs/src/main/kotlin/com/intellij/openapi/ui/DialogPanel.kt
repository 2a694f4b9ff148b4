// Stand-in for IntelliJ's DialogPanel: a Swing panel built by the UI DSL whose bound fields are
// written back (apply) and re-read (reset).
package com.intellij.openapi.ui

import javax.swing.BoxLayout
import javax.swing.JPanel

class DialogPanel : JPanel() {
    private val bindings = ArrayList<Binding>()

    /** One bound field: how to write it back and re-read it. */
    class Binding(val apply: () -> Unit, val reset: () -> Unit)

    init { layout = BoxLayout(this, BoxLayout.Y_AXIS) }

    fun bind(binding: Binding) { bindings += binding; binding.reset() }

    fun apply() = bindings.forEach { it.apply() }
    fun reset() = bindings.forEach { it.reset() }
}
