/*
 * Tests whether a directory holds the entry named by exe, usable as a path predicate.
 */
package com.elsatix.logcactus.standalone

import java.nio.file.Files
import java.nio.file.Path

/** True when [path] contains [exe]. */
internal class ExeExists(private val exe: String) : (Path) -> Boolean {
    /**
     * An absolute exe ignores path when resolved, and Files.exists follows symbolic links by
     * default.
     */
    override fun invoke(path: Path) = Files.exists(path.resolve(exe))
}
