package com.elsatix.logcactus.standalone

/** An installed app's version. */
data class AppVersion(val packageName: String, val versionName: String, val versionCode: String)
