/*
 * Exposes DialogState.size as a Flow that emits the current size, then each changed size.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.DialogState
import kotlinx.coroutines.flow.Flow

internal fun DialogState.sizeFlow(): Flow<DpSize> {
    return snapshotFlow { size }
}
