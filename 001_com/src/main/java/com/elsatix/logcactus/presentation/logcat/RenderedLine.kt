package com.elsatix.logcactus.presentation.logcat

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import com.android.tools.idea.logcat.standalone.core.LogEntry
import java.util.concurrent.atomic.AtomicLong

/**
 * One rendered body row of the log view. [id] is unique per created row and is handed out from a
 * process-wide counter unless given explicitly.
 */
data class RenderedLine(
    val text: AnnotatedString,
    val message: String,
    val color: Color,
    val level: String,
    val badgeBg: Color,
    val badgeFg: Color,
    val entry: LogEntry,
    val id: Long = NEXT_ID.incrementAndGet(),
    /** Fold footer data; null for ordinary rows. */
    val fold: RowFold? = null,
) {
    private companion object {
        private val NEXT_ID = AtomicLong()
    }
}
