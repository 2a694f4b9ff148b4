package com.elsatix.logcactus.presentation.logcat.compose

internal object BookmarkTimestampComparator : Comparator<ComposeUiBridge.Bookmark> {
  override fun compare(a: ComposeUiBridge.Bookmark, b: ComposeUiBridge.Bookmark): Int =
    compareValues(a.entry.timestamp, b.entry.timestamp)
}
