package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.runtime.MutableState

internal class TickReader(private val tickDelegate: MutableState<Int>) : () -> Int {
  override fun invoke(): Int = tickDelegate.value
}
