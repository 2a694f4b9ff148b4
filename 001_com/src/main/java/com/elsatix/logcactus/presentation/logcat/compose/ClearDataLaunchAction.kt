/*
 * Starts clearDataLaunchBlock on uiScope and returns without waiting for it.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import kotlinx.coroutines.launch

internal fun ComposeUiBridge.clearDataLaunchAction(
    serial: String, pkg: String,
) {
    uiScope.launch { clearDataLaunchBlock(serial, pkg) }
}
