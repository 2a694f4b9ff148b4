package com.elsatix.logcactus.standalone

import java.nio.file.Path

/** Maps a directory to the executable path inside it. */
internal class ExeResolver(private val exe: String) : (Path) -> Path {
    override fun invoke(dir: Path): Path = dir.resolve(exe)
}
