/*
 * Ranks log levels so that a level string, given as a full name or a one-letter code in any case,
 * can be compared against a threshold string.
 */
package com.android.tools.idea.logcat.standalone.core

import java.util.Locale

enum class LogLevel(val rank: Int, val shortName: String) {
    VERBOSE(0, "V"),
    DEBUG(1, "D"),
    INFO(2, "I"),
    WARN(3, "W"),
    ERROR(4, "E"),
    ASSERT(5, "A"),
    UNKNOWN(-1, "?");

    companion object {
        @JvmStatic
        fun isAtLeast(value: String, threshold: String): Boolean {
            // An unrecognised value ranks -1 and fails every known threshold, while an
            // unrecognised threshold lets every value through.
            return fromString(value).rank >= fromString(threshold).rank
        }

        @JvmStatic
        fun fromString(value: String): LogLevel {
            val normalized = value.trim().uppercase(Locale.ROOT)
            return entries.firstOrNull { it.name == normalized || it.shortName == normalized } ?: UNKNOWN
        }
    }
}
