package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.runtime.MutableState

internal class TickIncrement(private val tickDelegate: MutableState<Int>) : () -> Unit {
  override fun invoke() { val t = tickDelegate.value; tickDelegate.value = t + 1 }
}
