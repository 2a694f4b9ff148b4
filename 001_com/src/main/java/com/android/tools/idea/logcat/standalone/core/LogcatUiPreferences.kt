/*
 * Holds the persisted filter and buffer settings that LogcatUiState.initial copies into a fresh
 * state.
 */
package com.android.tools.idea.logcat.standalone.core

data class LogcatUiPreferences(
  val minLevel: String,
  val configuredFilterName: String,
  val query: String,
  val isRegex: Boolean,
  val isCaseSensitive: Boolean,
  /** Log buffer cap in bytes. */
  val bufferBytes: Long = LogcatUiState.DEFAULT_BUFFER_BYTES,
) {
  companion object {
    @JvmStatic
    fun defaults(): LogcatUiPreferences {
      // Defaults leave bufferBytes at LogcatUiState.DEFAULT_BUFFER_BYTES, with regex matching on
      // and case-insensitive matching.
      return LogcatUiPreferences(
        minLevel = "VERBOSE",
        configuredFilterName = "",
        query = "",
        isRegex = true,
        isCaseSensitive = false,
      )
    }
  }
}
