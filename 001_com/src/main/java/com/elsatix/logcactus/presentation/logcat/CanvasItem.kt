package com.elsatix.logcactus.presentation.logcat

import com.android.tools.idea.logcat.standalone.core.LogEntry

/**
 * One rendered row of the log canvas, as produced by `CanvasFolder`.
 *
 *  - [Kind.ENTRY]/[Kind.HEAD] surface their own [entry]; [Kind.DETAIL] is an expanded-detail
 *    line and [Kind.STACK] a folded stack header, both carrying their parent [entry].
 *  - [hidden] is the run of frames behind a [Kind.STACK] header.
 *  - [line]/[json]/[first]/[last] are an expanded JSON/plain payload row — or a foldable
 *    brace-block line (see [lineIndex]/[closeIndex]); a URL [Kind.HEAD]'s [line] is its shortened head.
 *  - [lineIndex]/[closeIndex] are the 0-based payload index of this line and of its matching
 *    close (`}`/`]`), or -1 when there is none.
 *  - [collapsed] marks a JSON row rendered with the block collapsed to a single line
 *    (`head … close`).
 */
class CanvasItem(
    val entry: LogEntry,
    val kind: Kind,
    val expanded: Boolean = false,
    val hidden: List<LogEntry> = emptyList(),
    val payloadStart: Int = -1,
    val line: String = "",
    val json: Boolean = false,
    val first: Boolean = false,
    val last: Boolean = false,
    val lineIndex: Int = -1,
    val closeIndex: Int = -1,
    val collapsed: Boolean = false,
) {
    enum class Kind { ENTRY, STACK, HEAD, DETAIL }

    /** The most recent source entry this item represents (falls back to the header for ENTRY/HEAD). */
    val lastEntry: LogEntry
        get() = if (kind == Kind.STACK && hidden.isNotEmpty()) hidden.last() else entry

    /**
     * Whether this item is the visible item for [e]: it *is* [e] (ENTRY/HEAD/DETAIL/expanded-STACK),
     * or [e] is folded inside a collapsed STACK run.
     */
    fun covers(e: LogEntry): Boolean = entry === e ||
        (kind == Kind.STACK && !expanded && hidden.any { it === e })
}
