/*
 * Immutable record of an index, package name, optional label, paths and directory.
 */
package com.elsatix.logcactus.standalone

import java.nio.file.Path

data class NeedsDeepResolve(
    val idx: Int,
    val apkPath: String,
    val pkg: String,
    val label: String?,
    val iconXmlPath: String,
    val dir: Path,
)
