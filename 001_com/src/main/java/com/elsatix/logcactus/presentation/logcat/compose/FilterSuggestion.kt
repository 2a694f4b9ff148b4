package com.elsatix.logcactus.presentation.logcat.compose

import java.nio.file.Path

/** One completion candidate: the text to insert, a hint, and an optional icon file. */
internal data class FilterSuggestion(
  val insert: String,
  val hint: String,
  val iconFile: Path? = null,
)
