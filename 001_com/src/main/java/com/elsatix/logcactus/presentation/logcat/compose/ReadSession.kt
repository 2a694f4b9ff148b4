/*
 * Reads a session file, returning null instead of throwing if reading fails.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import com.elsatix.logcactus.standalone.SessionFile
import java.io.File

internal fun ComposeUiBridge.readSessionOrNull(file: File) = runCatching { SessionFile.read(file) }.getOrNull()
