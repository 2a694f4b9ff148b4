// Stand-in for IntelliJ's Kotlin UI DSL (panel {}, group, row, checkBox + bindSelected, comment,
// button, cell, enabled, align): plain Swing panels, one row of cells per row, groups titled.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.ui.DialogPanel
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.event.ActionEvent
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import kotlin.reflect.KMutableProperty0

/**
 * Only FILL exists here, whereas the UI DSL's AlignX also has LEFT, CENTER and RIGHT.
 */
enum class AlignX { FILL }

fun panel(init: Panel.() -> Unit): DialogPanel = DialogPanel().also { Panel(it, it).init() }

class Panel internal constructor(private val root: DialogPanel, private val box: JPanel) {
    fun group(title: String, init: Panel.() -> Unit) {
        val inner = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            border = BorderFactory.createTitledBorder(title)
        }
        box.add(inner)
        Panel(root, inner).init()
    }

    fun row(label: String? = null, init: Row.() -> Unit): Row =
        Row(root, JPanel(GridBagLayout())).also {
            box.add(it.line)
            label?.let { l -> it.cell(JLabel(l)) }
            it.init()
            it.line.add(JPanel(), GridBagConstraints().apply { weightx = 0.001 })
        }
}

class Row internal constructor(internal val root: DialogPanel, internal val line: JPanel) {
    fun <T : JComponent> cell(component: T): Cell<T> = Cell(component, this).also { it.place() }

    fun checkBox(text: String): Cell<JCheckBox> = cell(JCheckBox(text))

    fun comment(comment: String): Cell<JLabel> = cell(JLabel("<html>$comment</html>").apply { foreground = java.awt.Color.GRAY })

    fun button(text: String, actionListener: (event: ActionEvent) -> Unit): Cell<JButton> =
        cell(JButton(text).apply { addActionListener(actionListener) })
}

class Cell<T : JComponent> internal constructor(val component: T, internal val row: Row) {
    private val constraints = GridBagConstraints().apply {
        anchor = GridBagConstraints.WEST
        insets = java.awt.Insets(2, 2, 2, 6)
    }

    internal fun place() = row.line.add(component, constraints)

    fun enabled(isEnabled: Boolean): Cell<T> = also { component.isEnabled = isEnabled }

    fun align(align: AlignX): Cell<T> = also {
        constraints.fill = GridBagConstraints.HORIZONTAL
        constraints.weightx = 1.0
        row.line.remove(component)
        place()
    }
}

/**
 * Reads the property once, now, and writes it back on apply; in the UI DSL the binding also takes
 * part in the panel's reset and isModified, which this stub lacks.
 */
fun <T : JCheckBox> Cell<T>.bindSelected(prop: KMutableProperty0<Boolean>): Cell<T> = also {
    component.isSelected = prop.get()
    row.root.onApply { prop.set(component.isSelected) }
}
