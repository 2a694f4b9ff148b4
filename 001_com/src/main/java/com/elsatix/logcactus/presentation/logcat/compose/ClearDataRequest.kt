package com.elsatix.logcactus.presentation.logcat.compose

import kotlinx.coroutines.launch

/** Launch the clear-data action on the UI scope. */
internal class ClearDataRequest(
    private val bridge: ComposeUiBridge,
    private val serial: String,
    private val pkg: String,
) {
    fun run() {
        bridge.uiScope.launch { ClearDataLaunch(bridge, serial, pkg).run() }
    }

}
