package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Resets the maximum content width once the list becomes empty.
 */
internal class MaxContentWidthResetCollector(
    private val maxContentWidthPx: MutableState<Int>
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) {
            maxContentWidthPx.value = 0
        }
    }
}
