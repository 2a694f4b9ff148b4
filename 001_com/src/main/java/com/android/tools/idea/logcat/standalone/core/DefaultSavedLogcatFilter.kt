/*
 * Compiles a SavedLogcatFilter once into patterns and a normalized level, so that isApplicable can
 * test many entries cheaply. Instances come only from compile. An entry passes only if every
 * criterion that was set holds. Null or empty criteria are skipped.
 */
package com.android.tools.idea.logcat.standalone.core

import java.util.regex.Pattern
import java.util.regex.PatternSyntaxException

internal class DefaultSavedLogcatFilter
private constructor(
    val name: String,
    private val messagePattern: Pattern?,
    private val tagPattern: Pattern?,
    private val packagePattern: Pattern?,
    private val pid: String?,
    private val minLevel: String?,
) {

    companion object {
        @JvmStatic
        fun compile(filter: SavedLogcatFilter): DefaultSavedLogcatFilter {
            val name = filter.name ?: ""
            val message = compilePattern(filter.logMessagePattern, filter.isLogMessageRegex)
            val tag = compilePattern(filter.logTagPattern, filter.isLogTagRegex)
            val pkg = compilePattern(filter.packageNamePattern, filter.isPackageNameRegex)
            val level = normalizeLevel(filter.logLevel)
            return DefaultSavedLogcatFilter(name, message, tag, pkg, filter.pid, level)
        }

        /**
         * Smart case: a value that mixes upper and lower case matches case-sensitively. For
         * example, "Error" is case-sensitive, while "error" and "ERROR" are not.
         */
        private fun compilePattern(value: String?, regex: Boolean): Pattern? {
            if (value.isNullOrEmpty()) {
                return null
            }
            // Smart case.
            var flags = Pattern.CASE_INSENSITIVE
            if (hasUppercase(value) && hasLowercase(value)) {
                flags = 0
            }
            if (regex) {
                try {
                    return Pattern.compile(value, flags)
                } catch (_: PatternSyntaxException) {
                    // Ignored
                }
            }
            // Used for non-regex values and for regexes that fail to compile, which then match
            // literally.
            return Pattern.compile(Pattern.quote(value), flags)
        }

        private fun hasUppercase(text: String): Boolean = text.any { it.isUpperCase() }

        private fun hasLowercase(text: String): Boolean = text.any { it.isLowerCase() }

        /**
         * A blank level becomes null, so isApplicable skips the level check.
         */
        private fun normalizeLevel(level: String?): String? {
            if (level.isNullOrBlank()) {
                return null
            }
            return level.trim().uppercase()
        }
    }

    fun isApplicable(entry: LogEntry): Boolean {
        if (!minLevel.isNullOrEmpty() && !LogLevel.isAtLeast(entry.level, minLevel)) {
            return false
        }
        // find() accepts a match anywhere in the text, not only a whole-string match.
        if (messagePattern != null && !messagePattern.matcher(entry.message).find()) {
            return false
        }
        if (tagPattern != null && !tagPattern.matcher(entry.tag).find()) {
            return false
        }
        // Entries built with the five-argument LogEntry constructor have an empty package name, so
        // a literal package pattern rejects them.
        if (packagePattern != null && !packagePattern.matcher(entry.packageName).find()) {
            return false
        }
        // The pid is compared as text with the entry's decimal pid.
        if (!pid.isNullOrBlank() && pid != entry.pid.toString()) {
            return false
        }
        return true
    }
}
