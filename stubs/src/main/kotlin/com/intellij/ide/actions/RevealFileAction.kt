// Stand-in for IntelliJ's RevealFileAction: shows a file's folder in the desktop's file manager.
package com.intellij.ide.actions

import com.intellij.ide.openExternally
import java.io.File

object RevealFileAction {
    @JvmStatic
    fun openFile(file: File) = openExternally(file.absoluteFile.parentFile)
}
