package com.elsatix.logcactus.standalone

/** View-related tunables: column visibility + font metrics. Persisted to a properties file. */
data class ViewSettings(
    val showTime: Boolean = true,
    val showTag: Boolean = true,
    val showAppName: Boolean = true,
    val showProcess: Boolean = true,
    val timeWidth: Int = 12,
    val tagWidth: Int = 16,
    val appNameWidth: Int = 24,
    val processWidth: Int = 24,
    val fontSize: Int = 13,
    // text wrap: long messages wrap instead of scrolling horizontally. on by default.
    val wrapLines: Boolean = true,
    // crash folding: collapse stack traces. on by default.
    val foldStacks: Boolean = true,
    // json auto-expand: expand log payloads recognised as json. on by default.
    val autoExpandJson: Boolean = true,
    // collapse duplicate consecutive same-tag lines. off by default.
    val hideDuplicateTags: Boolean = false,
    // url parse: expand url log lines. on by default.
    val autoExpandUrls: Boolean = true,
)
