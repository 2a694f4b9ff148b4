package com.elsatix.logcactus.standalone

import java.nio.file.Path

/** An installed app. [iconFile] is the path of its icon file, or null when there is none. */
data class AppInfo(val packageName: String, val label: String, val iconFile: Path?)
