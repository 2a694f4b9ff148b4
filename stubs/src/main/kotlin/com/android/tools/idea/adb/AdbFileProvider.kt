// Stand-in for Android Studio's AdbFileProvider: the adb binary, found as LogCactus' own AdbLocator
// finds it (so -Dlogcactus.adb.path reaches the device stand-in stubs/adb); a bare "adb" is looked
// up on the PATH.
package com.android.tools.idea.adb

import com.elsatix.logcactus.standalone.AdbLocator
import com.intellij.openapi.project.Project
import java.io.File

class AdbFileProvider private constructor() {
    fun get(): File? {
        val adb = File(AdbLocator.path())
        if (adb.parent != null) return adb
        return System.getenv("PATH").orEmpty().split(File.pathSeparator).map { File(it, adb.name) }.firstOrNull { it.canExecute() }
    }

    companion object {
        @JvmStatic
        fun fromProject(project: Project): AdbFileProvider? = AdbFileProvider()
    }
}
