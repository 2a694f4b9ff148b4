/*
 * Models each line shown in the log list as one of three variants, and every variant carries the
 * log entry it belongs to. Entry is a single entry with optional JSON expand state and head text.
 * Stack shows one entry with the hidden entries folded behind it, plus whether it is expanded.
 * Detail is one line of an expanded body, with flags that mark it as the first or last line and as
 * JSON.
 */
package com.elsatix.logcactus.plugin.ui

import com.android.tools.idea.logcat.standalone.core.LogEntry

/** Display row: a log entry, a folded stack of entries, or one line of an expanded body. */
sealed interface Row {
    val entry: LogEntry

    class Entry(
        override val entry: LogEntry,
        val expandableJson: Boolean = false,
        val jsonExpanded: Boolean = false,
        val headText: String? = null,
    ) : Row

    class Stack(override val entry: LogEntry, val hidden: List<LogEntry>, val expanded: Boolean) :
        Row

    /**
     * One line of an expanded entry body. [json] marks it as JSON content.
     * [lineIndex]/[closeIndex] are the open and close line indices of a struct; [foldable]
     * tells whether that struct can be folded from this line.
     */
    class Detail(
        override val entry: LogEntry,
        val text: String,
        val json: Boolean = false,
        val first: Boolean = false,
        val last: Boolean = false,
        val lineIndex: Int = -1,
        val closeIndex: Int = -1,
        val collapsed: Boolean = false,
    ) : Row {
        /**
         * For example, a JSON line with lineIndex 3 and closeIndex 7 can be folded, while the
         * default -1 indices, or a close index not past the open one, cannot.
         */
        val foldable: Boolean get() = json && lineIndex >= 0 && closeIndex > lineIndex
    }
}
