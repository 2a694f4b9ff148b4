/*
 * Reads a saved session from file with SessionFile.read; any exception thrown while reading
 * becomes a null result.
 */
package com.elsatix.logcactus.plugin.tools

import com.elsatix.logcactus.standalone.SessionFile
import java.io.File

internal class SessionLoader(
    private val file: File
) {
    suspend operator fun invoke(): SessionFile.Session? {
        return runCatching {
            SessionFile.read(file)
        }.getOrNull()
    }

}
