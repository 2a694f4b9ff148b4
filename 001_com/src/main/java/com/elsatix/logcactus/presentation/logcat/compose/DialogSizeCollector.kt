package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.window.DialogState

/** Запоминает каждый новый размер диалога под его заголовком. */
@Composable
internal fun PersistDialogSize(title: String, state: DialogState) {
    LaunchedEffect(state) {
        state.sizeFlow().collect { DialogSizes.put(title, it) }
    }
}
