/*
 * Builds a callback that forwards each selected DeviceRef to the bridge's selectDevice.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import com.android.tools.idea.logcat.standalone.core.DeviceRef

internal fun deviceSelectHandler(ui: ComposeUiBridge): (DeviceRef) -> Unit {
    return { ui.selectDevice(it) }
}
