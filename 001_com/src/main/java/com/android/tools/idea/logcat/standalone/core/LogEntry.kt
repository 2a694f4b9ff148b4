/*
 * Holds one log message with its metadata; as a data class, it compares equal by value across all
 * seven fields.
 */
package com.android.tools.idea.logcat.standalone.core

data class LogEntry(
    val timestamp: Long,
    val level: String,
    val tag: String,
    val pid: Int,
    val processName: String,
    val packageName: String,
    val message: String,
) {
    /**
     * Used by AdbLongLogcatParser; processName and packageName are left empty.
     */
    constructor(timestamp: Long, level: String, tag: String, pid: Int, message: String) :
        this(timestamp, level, tag, pid, "", "", message)
}
