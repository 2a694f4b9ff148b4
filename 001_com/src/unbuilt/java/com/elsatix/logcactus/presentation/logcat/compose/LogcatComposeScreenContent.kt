/*
 * Wraps LogcatComposeScreen as a function that takes a composer. It calls the screen with the
 * stored bridge and with the stored changed flags, low bit set, after updateChangedFlags adjusts
 * them.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

internal class LogcatComposeScreenContent(
    private val ui: ComposeUiBridge,
    private val changed: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, force: Int) {
        LogcatComposeScreen(
            ui,
            composer,
            updateChangedFlags(changed or 1),
        )
    }
}
