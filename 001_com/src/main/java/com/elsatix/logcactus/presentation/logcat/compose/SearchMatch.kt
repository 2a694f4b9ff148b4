package com.elsatix.logcactus.presentation.logcat.compose

/** A single search match: the row index plus start and end offsets within its line. */
data class SearchMatch(val rowIndex: Int, val start: Int, val end: Int)
