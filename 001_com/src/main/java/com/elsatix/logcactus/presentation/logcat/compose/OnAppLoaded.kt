/*
 * Hands a loaded app to addLoadedApp in a coroutine on the UI scope, so the known-apps update runs
 * there.
 */
package com.elsatix.logcactus.presentation.logcat.compose

import com.android.tools.idea.logcat.standalone.core.DeviceRef
import com.elsatix.logcactus.standalone.AppInfo
import kotlinx.coroutines.launch

private fun ComposeUiBridge.onAppLoaded(device: DeviceRef, info: AppInfo) {
    uiScope.launch { addLoadedApp(device, info) }
}
