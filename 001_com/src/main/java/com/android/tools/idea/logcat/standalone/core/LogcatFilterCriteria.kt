/*
 * Holds the inputs the filter engine needs: minimum level, text query, matching mode and package.
 */
package com.android.tools.idea.logcat.standalone.core

data class LogcatFilterCriteria(
    val minLevel: String,
    val query: String,
    val isRegex: Boolean,
    val isCaseSensitive: Boolean,
    val minePackage: String = "",
)
