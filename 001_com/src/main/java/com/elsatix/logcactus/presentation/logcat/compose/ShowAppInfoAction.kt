package com.elsatix.logcactus.presentation.logcat.compose

private class ShowAppInfoAction(
    private val receiver: ComposeUiBridge,
) : () -> Unit {
    override fun invoke() {
        receiver.showAppInfo()
    }
}
