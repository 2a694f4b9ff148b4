/*
 * Draws a composable button labelled Cc that shows the bridge's case-sensitive flag and flips it
 * on each click.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.runtime.Composable

/** Toggles case-sensitive matching on the query field. */
internal class CaseSensitiveToggle(private val ui: ComposeUiBridge) {

    @Composable
    operator fun invoke() {
        SearchToggleButton(
            "Cc",
            ui.caseSensitive,
            { ui.changeCaseSensitive(!ui.caseSensitive) },
        )
    }
}
