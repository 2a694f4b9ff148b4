/*
 * Display side that takes a LogcatUiState to render and nullable error text to show.
 */
package com.android.tools.idea.logcat.standalone.core

interface UiHost {
  fun render(state: LogcatUiState)

  fun showError(text: String?)
}
