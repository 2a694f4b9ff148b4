package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.runtime.Composable

// Preview content that renders the logcat screen with the given bridge.
internal class LogcatScreenPreviewComposable(private val ui: ComposeUiBridge) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        LogcatComposeScreen(ui)
    }
}
