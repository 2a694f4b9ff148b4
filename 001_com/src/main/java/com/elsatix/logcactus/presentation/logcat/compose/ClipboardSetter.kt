/*
 * Wraps a plain string as an AnnotatedString and places it on the Compose clipboard.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

internal class ClipboardSetter(private val clipboard: ClipboardManager) : (String) -> Unit {
  /**
   * Each call replaces the clipboard's current text.
   */
  override fun invoke(it: String) { clipboard.setText(AnnotatedString(it)) }
}
