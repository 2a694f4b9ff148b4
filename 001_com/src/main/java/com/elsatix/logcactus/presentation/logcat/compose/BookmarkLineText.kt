/*
 * Gives a function object that turns a rendered line into the character sequence stored in its
 * text's text.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import com.elsatix.logcactus.presentation.logcat.RenderedLine

internal object BookmarkLineText : (RenderedLine) -> CharSequence {
  override fun invoke(it: RenderedLine): CharSequence = it.text.text
}
