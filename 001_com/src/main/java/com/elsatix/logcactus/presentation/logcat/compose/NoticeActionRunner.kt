/*
 * Adapts a ComposeUiBridge.NoticeAction into a () -> Unit that calls run().
 */
package com.elsatix.logcactus.presentation.logcat.compose

internal class NoticeActionRunner(
    private val action: ComposeUiBridge.NoticeAction,
) : () -> Unit {
    override fun invoke() = action.run()
}
