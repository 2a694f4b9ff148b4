/*
 * Keeps the theme's content and its original change flags so LogcatComposeTheme can be called
 * again for the same content.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

// Restarts LogcatComposeTheme when its scope is recomposed
internal class LogcatComposeThemeContent(
    private val content: @Composable () -> Unit,
    private val changed: Int
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, force: Int) {
        // Setting the lowest bit forces this call to recompose rather than skip.
        LogcatComposeTheme(content, composer, updateChangedFlags(changed or 1))
    }
}
