package com.elsatix.logcactus.presentation.logcat.compose

/** What the caret is completing, its typed prefix and the text range a chosen completion replaces. */
internal data class CompletionContext(
    val kind: CompletionKind,
    val prefix: String,
    val replaceStart: Int,
    val replaceEnd: Int,
)
