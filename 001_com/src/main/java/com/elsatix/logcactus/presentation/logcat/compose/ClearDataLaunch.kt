package com.elsatix.logcactus.presentation.logcat.compose

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Run the clear-data action on the IO dispatcher and show the result notice. */
internal class ClearDataLaunch(
    private val bridge: ComposeUiBridge,
    private val serial: String,
    private val pkg: String,
) {
    suspend fun run() {
        val result = withContext(Dispatchers.IO) { ClearDataAction(bridge, serial, pkg).run() }
        bridge.showNotice(result.message)
    }

}
