/*
 * Increments the tick so that code reading this state runs again.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.runtime.MutableState

internal class TickIncrement(private val tick: MutableState<Int>) : () -> Unit {
  override fun invoke() { tick.value++ }
}
