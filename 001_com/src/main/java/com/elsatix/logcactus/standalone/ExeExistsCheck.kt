package com.elsatix.logcactus.standalone

import java.nio.file.Files
import java.nio.file.Path

/** Predicate telling whether a directory holds the given executable. */
internal class ExeExistsCheck(private val exe: String) : (Path) -> Boolean {
    override fun invoke(dir: Path): Boolean = Files.exists(dir.resolve(exe))
}
