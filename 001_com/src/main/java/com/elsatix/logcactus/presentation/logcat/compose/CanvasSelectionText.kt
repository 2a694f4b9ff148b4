/*
 * A stateless provider of selection text; every call returns an empty string.
 */
package com.elsatix.logcactus.presentation.logcat.compose

private object CanvasSelectionText : () -> String {
      override fun invoke(): String = ""
  }
