/*
 * Shows native AWT load and save dialogs with no owner frame, blocking until closed, then builds a
 * File from the chosen directory and name, or returns null when nothing was picked.
 */
package com.elsatix.logcactus.standalone

import java.awt.FileDialog
import java.awt.Frame
import java.io.File

/**
 * Native file dialogs. Returning null means the user cancelled the dialog.
 */
internal object FileChoosers {

    fun save(title: String, defaultName: String, extension: String? = null): File? {
        val dialog = FileDialog(null as Frame?, title, FileDialog.SAVE).apply {
            file = defaultName
            isVisible = true
        }
        val name = dialog.file ?: return null
        // Append the extension when the chosen name has none.
        val withExt = if (extension != null && File(name).extension.isEmpty()) "$name.$extension" else name
        // With extension txt, choosing run saves to run.txt, while run.log keeps its own
        // extension.
        return File(dialog.directory, withExt)
    }

    fun open(title: String): File? {
        val dialog = FileDialog(null as Frame?, title, FileDialog.LOAD).apply { isVisible = true }
        val name = dialog.file ?: return null
        return File(dialog.directory, name)
    }
}
