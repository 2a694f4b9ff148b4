package com.elsatix.logcactus.presentation.logcat.compose

private class ClearAppCacheAction(
    private val receiver: ComposeUiBridge,
) : () -> Unit {
    override fun invoke() {
        receiver.clearAppCache()
    }
}
