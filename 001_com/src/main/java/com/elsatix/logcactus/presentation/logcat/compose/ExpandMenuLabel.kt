package com.elsatix.logcactus.presentation.logcat.compose

import com.elsatix.logcactus.presentation.logcat.RenderedLine
import com.elsatix.logcactus.presentation.logcat.RowDetails
import com.elsatix.logcactus.presentation.logcat.RowFold

/** Label of the row menu's expand/collapse entry; null when the row has nothing to expand. */
internal fun expandMenuLabel(line: RenderedLine, expanded: Boolean): String? {
    val fold = line.fold
    return when {
        fold?.kind == RowFold.Kind.STACK -> if (fold.expanded) "Collapse Stack Frames" else "Expand Stack Frames"
        fold != null || RowDetails.expansion(line.message) != null ->
            if (expanded) "Collapse JSON / Intent / URL" else "Expand JSON / Intent / URL"
        else -> null
    }
}
