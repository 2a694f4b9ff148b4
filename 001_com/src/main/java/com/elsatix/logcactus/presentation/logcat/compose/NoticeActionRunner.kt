package com.elsatix.logcactus.presentation.logcat.compose

internal class NoticeActionRunner(
    private val action: ComposeUiBridge.NoticeAction,
) {
    operator fun invoke() = action.run()
}
