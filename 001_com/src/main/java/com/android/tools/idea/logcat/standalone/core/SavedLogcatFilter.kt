package com.android.tools.idea.logcat.standalone.core

/**
 * A named, reusable log filter. All comparison fields are optional (null = "don't constrain").
 */
data class SavedLogcatFilter(
  val name: String?,
  val logMessagePattern: String?,
  val isLogMessageRegex: Boolean,
  val logLevel: String?,
  val logTagPattern: String?,
  val isLogTagRegex: Boolean,
  val pid: String?,
  val packageNamePattern: String?,
  val isPackageNameRegex: Boolean,
)
