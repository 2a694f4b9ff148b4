package com.elsatix.logcactus.standalone

import java.nio.file.Path

/** The path of [exe] under the directory [path]. */
internal class ResolvedExe(private val exe: String) : (Path) -> Path {
    override fun invoke(path: Path): Path = path.resolve(exe)
}
