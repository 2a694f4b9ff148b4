/*
 * Reads a session file and returns null instead of throwing when reading fails.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import com.elsatix.logcactus.standalone.SessionFile
import java.io.File

internal class ReadSessionAction(private val file: File) {
    suspend operator fun invoke(): SessionFile.Session? = runCatching { SessionFile.read(file) }.getOrNull()
}
