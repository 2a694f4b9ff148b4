// Stand-in for IntelliJ's CopyPasteManager: keeps what is copied, and puts it on the system clipboard where there is a screen.
package com.intellij.openapi.ide

import java.awt.GraphicsEnvironment
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable

class CopyPasteManager private constructor() {
    @Volatile private var last: Transferable? = null

    fun setContents(content: Transferable) {
        last = content
        if (!GraphicsEnvironment.isHeadless()) Toolkit.getDefaultToolkit().systemClipboard.setContents(content, null)
    }

    /** What was copied last through this manager, as [flavor]. */
    @Suppress("UNCHECKED_CAST")
    fun <T> getContents(flavor: DataFlavor): T? = last?.takeIf { it.isDataFlavorSupported(flavor) }?.getTransferData(flavor) as T?

    companion object {
        private val instance = CopyPasteManager()

        @JvmStatic
        fun getInstance(): CopyPasteManager = instance
    }
}
