/*
 * A stateless provider of visible lines; every call returns an empty list.
 */
package com.elsatix.logcactus.presentation.logcat.compose

private object CanvasVisibleLines : () -> List<String> {
      override fun invoke(): List<String> = emptyList()
  }
