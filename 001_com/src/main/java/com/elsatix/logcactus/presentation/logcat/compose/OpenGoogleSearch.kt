package com.elsatix.logcactus.presentation.logcat.compose

import java.awt.Desktop
import java.net.URI
import java.net.URLEncoder

/** Opens a Google search for [query] in the system browser; failures are ignored. */
internal fun openGoogleSearch(query: String) {
    runCatching { Desktop.getDesktop().browse(URI("https://www.google.com/search?q=" + URLEncoder.encode(query, "UTF-8"))) }
}
