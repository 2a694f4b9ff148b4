package com.elsatix.logcactus.presentation.logcat.compose

private class CompareWithSessionAction(
    private val receiver: ComposeUiBridge,
) : () -> Unit {
    override fun invoke() {
        receiver.compareWithSession()
    }
}
