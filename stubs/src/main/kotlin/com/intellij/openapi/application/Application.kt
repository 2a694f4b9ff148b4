// Stand-in for IntelliJ's ApplicationManager/Application (invokeLater on the Swing event thread) and
// Dispatchers.EDT (the Swing dispatcher).
package com.intellij.openapi.application

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing
import javax.swing.SwingUtilities

class Application internal constructor() {
    fun invokeLater(runnable: Runnable) = SwingUtilities.invokeLater(runnable)
}

object ApplicationManager {
    private val application = Application()

    @JvmStatic
    fun getApplication(): Application = application
}

val Dispatchers.EDT: CoroutineDispatcher get() = Dispatchers.Swing
