/*
 * Returns the current tick, so a Compose reader is subscribed to its changes.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.runtime.MutableState

internal class TickReader(private val tick: MutableState<Int>) : () -> Int {
  override fun invoke(): Int = tick.value
}
