package com.elsatix.logcactus.presentation.logcat.compose

import kotlinx.coroutines.delay

/** Timed notice auto-clear: sleeps `durationMs` then clears the notice and its action. */
internal suspend fun ComposeUiBridge.showNoticeDelay(durationMs: Long) {
    delay(durationMs)
    notice = null
    noticeAction = null
}
