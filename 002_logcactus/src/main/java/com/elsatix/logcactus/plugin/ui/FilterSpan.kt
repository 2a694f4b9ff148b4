package com.elsatix.logcactus.plugin.ui

/** A token of the filter query to colour: [FilterRole] applied over `[start, end)` in the text. */
data class FilterSpan(val role: FilterRole, val start: Int, val end: Int)
