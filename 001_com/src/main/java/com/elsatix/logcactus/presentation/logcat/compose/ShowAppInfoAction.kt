package com.elsatix.logcactus.presentation.logcat.compose

internal class ShowAppInfoAction(
    private val receiver: ComposeUiBridge,
) : () -> Unit {
    override fun invoke() {
        receiver.showAppInfo()
    }
}
