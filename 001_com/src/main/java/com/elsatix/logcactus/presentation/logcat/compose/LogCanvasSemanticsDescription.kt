/*
 * Supplies accessibility text for the log canvas. The content description gives the current row
 * count, such as "Log list, 120 rows", and the state description says whether new logs are
 * followed.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.stateDescription

internal class LogCanvasSemanticsDescription(private val ui: ComposeUiBridge) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription = "Log list, ${ui.canvasItems.size} rows"
        semantics.stateDescription = if (ui.follow) "following new logs" else "not following new logs"
    }
}
