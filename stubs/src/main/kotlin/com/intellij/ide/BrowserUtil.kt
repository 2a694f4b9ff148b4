// Stand-in for IntelliJ's BrowserUtil: opens a link in the desktop's browser (xdg-open where the
// JDK cannot).
package com.intellij.ide

import java.awt.Desktop
import java.io.File
import java.net.URI

object BrowserUtil {
    @JvmStatic
    fun browse(url: String) = openExternally(url) { browse(URI(url)) }
}

/** Hands [target] to the desktop; like the IDE, a desktop that cannot open it only logs the failure. */
internal fun openExternally(target: String, viaJdk: Desktop.() -> Unit) {
    runCatching {
        if (Desktop.isDesktopSupported()) Desktop.getDesktop().viaJdk() else ProcessBuilder("xdg-open", target).start()
    }.onFailure { java.util.logging.Logger.getLogger("BrowserUtil").warning("cannot open $target: $it") }
}

internal fun openExternally(file: File) = openExternally(file.path) { open(file) }
