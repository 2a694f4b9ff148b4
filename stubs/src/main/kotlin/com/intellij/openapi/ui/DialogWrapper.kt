// Stand-in for IntelliJ's DialogWrapper: a modal Swing dialog holding the center panel above a row of
// the dialog's action buttons.
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.KeyboardFocusManager
import java.awt.event.ActionEvent
import javax.swing.AbstractAction
import javax.swing.Action
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JPanel

abstract class DialogWrapper(project: Project?) {
    /**
     * Ignores the project argument: the dialog's owner is whichever window has focus.
     */
    private val dialog = JDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow)

    var title: String
        get() = dialog.title
        @JvmName("title") set(value) { dialog.title = value }

    fun setTitle(title: String) { this.title = title }

    /**
     * Only disposes the dialog, whereas IntelliJ's OK action closes it with the OK exit code.
     */
    val okAction: Action = object : AbstractAction("OK") {
        override fun actionPerformed(e: ActionEvent) = dialog.dispose()
    }

    /** A button of this dialog. */
    abstract inner class DialogWrapperAction(name: String) : AbstractAction(name) {
        abstract fun doAction(e: ActionEvent)
        override fun actionPerformed(e: ActionEvent) = doAction(e)
    }

    protected abstract fun createCenterPanel(): JComponent?

    protected open fun createActions(): Array<Action> = arrayOf(okAction)

    protected fun init() {
        val buttons = JPanel(FlowLayout(FlowLayout.RIGHT)).apply { createActions().forEach { add(JButton(it)) } }
        dialog.contentPane = JPanel(BorderLayout()).apply {
            border = BorderFactory.createEmptyBorder(8, 8, 8, 8)
            createCenterPanel()?.let { add(it, BorderLayout.CENTER) }
            add(buttons, BorderLayout.SOUTH)
        }
        dialog.isModal = true
        dialog.pack()
        dialog.setLocationRelativeTo(dialog.owner)
    }

    fun show() { dialog.isVisible = true }
}
