/*
 * Returns the last entry's id from visibleRows, null if empty.
 */
package com.elsatix.logcactus.presentation.logcat.compose

internal fun ComposeUiBridge.lastVisibleRowId(): Long? {
    return visibleRows.lastOrNull()?.id
}
