// Stand-in for IntelliJ's file choosers (FileChooser, FileChooserDescriptor(Factory), FileChooserFactory,
// FileSaverDescriptor, FileSaverDialog): JFileChooser open and save dialogs starting in the project's folder.
package com.intellij.openapi.fileChooser

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileWrapper
import java.awt.KeyboardFocusManager
import java.io.File
import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter

class FileChooserDescriptor internal constructor(internal val extension: String, internal val title: String?) {
    /**
     * Returns a new descriptor with the title set, whereas IntelliJ's withTitle sets the title on
     * the same descriptor and returns that descriptor.
     */
    fun withTitle(title: String) = FileChooserDescriptor(extension, title)
}

object FileChooserDescriptorFactory {
    @JvmStatic
    fun createSingleFileDescriptor(extension: String) = FileChooserDescriptor(extension, null)
}

class FileSaverDescriptor(internal val title: String, internal val description: String, vararg val extensions: String)

private fun chooser(project: Project?, title: String?, extensions: Array<out String>) =
    JFileChooser(project?.basePath).apply {
        dialogTitle = title
        if (extensions.isNotEmpty()) fileFilter = FileNameExtensionFilter("*.${extensions.joinToString(", *.")}", *extensions)
    }

private fun parent() = KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow

object FileChooser {
    @JvmStatic
    fun chooseFile(descriptor: FileChooserDescriptor, project: Project?, toSelect: VirtualFile?): VirtualFile? {
        val c = chooser(project, descriptor.title, arrayOf(descriptor.extension))
        toSelect?.let { c.selectedFile = File(it.path) }
        return if (c.showOpenDialog(parent()) == JFileChooser.APPROVE_OPTION) VirtualFile(c.selectedFile.path) else null
    }
}

class FileSaverDialog internal constructor(private val descriptor: FileSaverDescriptor, private val project: Project?) {
    /** The chosen file, with the first extension added when the name has none of them. */
    fun save(baseDir: VirtualFile?, filename: String?): VirtualFileWrapper? {
        val c = chooser(project, descriptor.title, descriptor.extensions)
        baseDir?.let { c.currentDirectory = File(it.path) }
        filename?.let { c.selectedFile = File(c.currentDirectory, it) }
        if (c.showSaveDialog(parent()) != JFileChooser.APPROVE_OPTION) return null
        val f = c.selectedFile
        val ext = descriptor.extensions
        return VirtualFileWrapper(if (ext.isEmpty() || ext.any { f.name.endsWith(".$it") }) f else File(f.path + "." + ext[0]))
    }
}

class FileChooserFactory private constructor() {
    fun createSaveFileDialog(descriptor: FileSaverDescriptor, project: Project?) = FileSaverDialog(descriptor, project)

    companion object {
        private val instance = FileChooserFactory()

        @JvmStatic
        fun getInstance(): FileChooserFactory = instance
    }
}
