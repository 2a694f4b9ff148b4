/*
 * Supplies a list key from each line's id and ignores its index, so a key stays with its line as
 * the list shifts.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import com.elsatix.logcactus.presentation.logcat.RenderedLine

internal object LineIdSelector : ((Int, RenderedLine) -> Any) {
    @Suppress("UNUSED_PARAMETER")
    override fun invoke(index: Int, item: RenderedLine): Any {
        return item.id
    }
}
