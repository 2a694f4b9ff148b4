package com.elsatix.logcactus.standalone

import java.nio.file.Path

/**
 * Comparator that sorts version directories so the newest comes first
 * (descending version order).
 */
internal object VersionOrder : (Path, Path) -> Int {
    override fun invoke(a: Path, b: Path): Int =
        AppCatalog.compareVersions(b.fileName.toString(), a.fileName.toString())
}
