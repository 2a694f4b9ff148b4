package com.elsatix.logcactus.plugin.tools

import com.elsatix.logcactus.standalone.SessionFile

import java.io.File

/** Read a saved session file back, or null if it can't be read. */
internal fun readSession(file: File): SessionFile.Session? =
    runCatching { SessionFile.read(file) }.getOrNull()
