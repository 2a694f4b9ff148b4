/*
 * Shows a block of text in an IDE dialog, in a read-only, word-wrapped area inside a scroll pane,
 * with a Copy action that puts the same string on the clipboard.
 */
package com.elsatix.logcactus.plugin.tools

import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.JBTextArea

import java.awt.Dimension
import java.awt.datatransfer.StringSelection
import java.awt.event.ActionEvent

import javax.swing.Action
import javax.swing.JComponent

/** Scrollable, read-only text window with a Copy button. */
class ReportDialog(project: Project, title: String, private val text: String) :
    DialogWrapper(project) {
    init {
        setTitle(title)
        // DialogWrapper expects init() to be called from the constructor; it builds the panel and
        // the buttons through the overrides below.
        init()
    }

    override fun createCenterPanel(): JComponent =
        JBScrollPane(JBTextArea(text).apply {
            isEditable = false
            lineWrap = true
            wrapStyleWord = true
        }).apply { preferredSize = Dimension(760, 520) }

    /**
     * Copy comes before OK in the returned array, which sets their order on the button row.
     */
    override fun createActions(): Array<Action> = arrayOf(
        object : DialogWrapperAction("Copy") {
            override fun doAction(e: ActionEvent) =
                CopyPasteManager.getInstance().setContents(StringSelection(text))
        },
        okAction,
    )
}
