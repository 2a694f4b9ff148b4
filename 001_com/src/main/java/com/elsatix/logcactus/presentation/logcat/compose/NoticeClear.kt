package com.elsatix.logcactus.presentation.logcat.compose

import kotlinx.coroutines.delay

/** Clear the notice and its action after the given duration. */
internal class NoticeClear(
    private val durationMs: Long,
    private val bridge: ComposeUiBridge,
) {
    suspend fun run() {
        delay(durationMs)
        bridge.notice = null
        bridge.noticeAction = null
    }

}
