package com.elsatix.logcactus.plugin.ui

/** Everything the popup needs, computed from the text + cursor. */
data class CompletionContext(
    val kind: CompletionKind,
    /** Text between the replace start and the cursor, used to match suggestions. */
    val prefix: String,
    /** Start of the range that an inserted suggestion replaces. */
    val replaceStart: Int,
    /** Cursor position (end of the value). */
    val replaceEnd: Int,
)
