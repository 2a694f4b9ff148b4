/*
 * Polls the ADB device list every few seconds in a coroutine owned by the project service and
 * publishes each result as Compose state. Callers must call ensureStarted once before devices
 * holds anything beyond the empty initial list.
 */
package com.elsatix.logcactus.plugin

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.elsatix.logcactus.plugin.adb.AdbClient
import com.elsatix.logcactus.plugin.adb.AdbDevice
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Project service that polls the connected devices in the background and exposes
 * them as a Compose [mutableStateOf], so readers recompose when the list changes.
 */
@Service(Service.Level.PROJECT)
class DeviceMonitor(
    project: Project,
    private val scope: CoroutineScope,
) {
    private val adb = AdbClient(project)

    /** Latest observed device list. */
    var devices by mutableStateOf<List<AdbDevice>>(emptyList())
        private set

    private var started = false

    fun ensureStarted() {
        if (started) return
        // The flag is set before launching, so only the first call starts a loop and repeated
        // calls return immediately.
        started = true
        scope.launch {
            while (true) {
                // Each poll replaces the whole list instead of merging, and the loop runs until
                // the injected scope is cancelled.
                devices = adb.devices()
                delay(POLL_MS)
            }
        }
    }

    companion object {
        /**
         * A 3000 ms pause means a newly attached device appears after at most about three seconds
         * plus the duration of the adb call.
         */
        private const val POLL_MS = 3000L
        fun getInstance(project: Project): DeviceMonitor = project.service()
    }
}
