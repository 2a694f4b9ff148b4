package com.elsatix.logcactus.presentation.logcat.compose

import java.awt.Desktop
import java.net.URI

/** Opens [url] in the system browser; failures are ignored. */
internal fun openUrl(url: String) {
    runCatching { Desktop.getDesktop().browse(URI(url)) }
}
