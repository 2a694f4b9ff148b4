package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

// Resets the measured content width once no rows are visible
internal class LogcatComposeEmptyCollector(
    private val maxContentWidthPx: MutableState<Int>
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) maxContentWidthPx.value = 0
    }
}
