package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.runtime.mutableStateOf
import com.android.tools.idea.logcat.standalone.core.UiHost
import com.elsatix.logcactus.presentation.logcat.CrashGroup
import com.elsatix.logcactus.standalone.ActionResult
import com.elsatix.logcactus.standalone.DeviceActions
import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ComposeUiBridge : UiHost {

    private val uiScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private val crashGroupsState = mutableStateOf<List<CrashGroup>>(emptyList())
    var crashGroups: List<CrashGroup>
        get() = crashGroupsState.value
        set(value) { crashGroupsState.value = value }

    fun copyCrashReport(group: CrashGroup, copy: (String) -> Unit) =
        launchReport(
            group.sample,
            "${group.kind.name.lowercase()} ×${group.count}",
            copy,
            knownOverride = group.packageName,
        )

    fun crashRowIndex(group: CrashGroup): Int =
        visibleRows.indexOfFirst { it.entry == group.lastEntry }

    private val deviceActions: DeviceActions = DeviceActions()

    // Runs the block on the Swing event thread and waits for its result, rethrowing its failure.
    private fun <T> runOnSwing(block: () -> T): T {
        if (SwingUtilities.isEventDispatchThread()) return block()
        var result: Result<T>? = null
        SwingUtilities.invokeAndWait { result = runCatching(block) }
        return result!!.getOrThrow()
    }

    fun screenshotPng(): ByteArray? {
        val id = runOnSwing { selectedDevice?.id } ?: return null
        return deviceActions.screenshot(id)
    }

    class ConfirmRequest(
        val title: String,
        val message: String,
        val confirmLabel: String,
        val onConfirm: () -> Unit,
    )

    private val confirmRequestState = mutableStateOf<ConfirmRequest?>(null)
    var confirmRequest: ConfirmRequest?
        get() = confirmRequestState.value
        set(value) { confirmRequestState.value = value }

    private val deepLinkDialogState = mutableStateOf(false)
    var deepLinkDialog: Boolean
        get() = deepLinkDialogState.value
        set(value) { deepLinkDialogState.value = value }

    private val infoDialogState = mutableStateOf<String?>(null)
    var infoDialog: String?
        get() = infoDialogState.value
        set(value) { infoDialogState.value = value }

    private fun deviceAction(block: (serial: String, known: String) -> ActionResult) {
        val serial = selectedDevice?.id ?: run { showNotice("No device selected"); return }
        val known = knownPackage()
        uiScope.launch {
            val result = withContext(Dispatchers.IO) { block(serial, known) }
            showNotice(result.message)
        }
    }

    fun forceStopApp() = deviceAction { serial, known -> deviceActions.forceStop(serial, known) }

    fun restartApp() = deviceAction { serial, known -> deviceActions.restart(serial, known) }

    fun clearAppCache() = deviceAction { serial, known -> deviceActions.clearCache(serial, known) }

    fun requestClearData() {
        val serial = selectedDevice?.id ?: run { showNotice("No device selected"); return }
        val known = knownPackage()
        uiScope.launch {
            val pkg = withContext(Dispatchers.IO) { resolvePackage(serial, known) }
            if (pkg.isBlank()) {
                showNotice("No target app: open your app on the device or pick a process in the filter")
                return@launch
            }
            confirmRequest = ConfirmRequest(
                title = "Clear app data",
                message = "All data of $pkg on this device will be erased. This cannot be undone.",
                confirmLabel = "Clear data",
                onConfirm = { clearAppData(serial, pkg) },
            )
        }
    }

    fun openDeepLink(uri: String) {
        val serial = selectedDevice?.id ?: run { showNotice("No device selected"); return }
        uiScope.launch {
            val result = withContext(Dispatchers.IO) { openDeepLinkOn(serial, uri) }
            showNotice(result.message)
        }
    }

    fun showAppInfo() {
        val serial = selectedDevice?.id ?: run { showNotice("No device selected"); return }
        val known = knownPackage()
        uiScope.launch {
            infoDialog = withContext(Dispatchers.IO) { buildAppInfoText(serial, known) }
        }
    }

}
