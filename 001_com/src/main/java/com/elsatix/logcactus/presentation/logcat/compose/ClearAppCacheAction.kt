/*
 * Zero-argument callback that forwards a click to the bridge's clearAppCache.
 */
package com.elsatix.logcactus.presentation.logcat.compose

internal class ClearAppCacheAction(
    private val receiver: ComposeUiBridge,
) : () -> Unit {
    override fun invoke() {
        receiver.clearAppCache()
    }
}
