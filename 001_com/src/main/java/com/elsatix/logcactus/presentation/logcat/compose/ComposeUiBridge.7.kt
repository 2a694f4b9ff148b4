package com.elsatix.logcactus.presentation.logcat.compose

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.android.tools.idea.logcat.standalone.core.LogEntry
import com.android.tools.idea.logcat.standalone.core.LogcatFilterEngine
import com.android.tools.idea.logcat.standalone.core.LogcatUiState
import com.android.tools.idea.logcat.standalone.core.UiHost
import com.elsatix.logcactus.standalone.FileChoosers
import com.elsatix.logcactus.standalone.MdnsService
import com.elsatix.logcactus.standalone.SerialLogcatSource
import com.elsatix.logcactus.standalone.SessionFile
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ComposeUiBridge(
    private val filterEngine: LogcatFilterEngine,
    private val uiScope: CoroutineScope,
) : UiHost {

    private var latestSnapshot: List<LogEntry> = emptyList()
    var onOpenSession: ((name: String, session: SessionFile.Session) -> Unit)? = null

    class NoticeAction(val label: String, val run: () -> Unit)

    /** Takes a screenshot of the selected device off the UI thread and reports the result. */
    fun takeScreenshot() {
        val serial = selectedDevice?.id
        if (serial == null) {
            showNotice("No device selected")
            return
        }
        showNotice("Taking screenshot…")
        uiScope.launch {
            val file = withContext(Dispatchers.IO) {
                (supervisor?.source as? SerialLogcatSource)?.takeScreenshot(serial)
            }
            if (file == null) {
                showNotice("Screenshot failed")
            } else {
                showNotice("Screenshot saved and copied: ${file.name}", 8000L, NoticeAction("Open folder") {
                    openContainingFolder(file)
                })
            }
        }
    }

    var compareReport: String? by mutableStateOf(null)

    fun loadSession(session: SessionFile.Session) {
        render(LogcatUiState(null, null, "VERBOSE", "", "", true, false, session.entries))
        val origin = listOfNotNull(session.meta["device"], session.meta["app"])
            .filter { it.isNotBlank() }
            .joinToString(" · ")
        val size = session.entries.size
        val where = when {
            origin.isNotEmpty() -> " · $origin"
            else -> session.meta["truncatedEntries"]?.let { " · first $it lines skipped (limit)" } ?: ""
        }
        showNotice("Session: $size lines$where")
    }

    /** A pending save prompt: total entries and how many survive the current filter. */
    class SaveRequest(val allCount: Int, val visibleCount: Int)

    /** The pending save prompt, for the Compose dialog; null when none. */
    var saveRequest: SaveRequest? by mutableStateOf(null)

    /** The currently filtered entries, the same set the list shows (for dialog counts). */
    fun visibleEntries(): List<LogEntry> {
        val all = filterEngine.filter(latestSnapshot, filterCriteria(query))
        return if (selectedProcess.all) all else all.filter { selectedProcess.matches(it) }
    }

    /**
     * The Save click. When the filter hides nothing, saves everything straight away; when it hides
     * something, raises a prompt so the user can pick between "filtered" and "all" instead of
     * silently dropping lines.
     */
    fun requestSaveSession() {
        val allCount = latestSnapshot.size
        if (allCount == 0) {
            showNotice("Nothing to save: the log is empty")
            return
        }
        val visibleCount = visibleEntries().size
        if (visibleCount == allCount) {
            saveSession(false)
            return
        }
        saveRequest = SaveRequest(allCount, visibleCount)
    }

    /**
     * Opens the save dialog and writes the visible entries ([visibleOnly]) or all entries. The write
     * runs on [Dispatchers.IO]; the device, package and query are captured before the switch.
     */
    fun saveSession(visibleOnly: Boolean) {
        val entries = if (visibleOnly) visibleEntries() else latestSnapshot
        if (entries.isEmpty()) {
            showNotice("Nothing to save: no lines match the current filter")
            return
        }
        val stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"))
        val path = FileChoosers.save("Save session", "logcat-$stamp.logcactus", "logcactus") ?: return
        val serial = selectedDevice?.id
        val pkg = knownPackage()
        val filter = query
        uiScope.launch {
            val message = withContext(Dispatchers.IO) {
                val source = supervisor?.source as? SerialLogcatSource
                val device = source?.deviceDescription(serial)
                    ?: serial?.takeIf { it.isNotBlank() }
                val result = SessionFile.save(
                    path = path,
                    entries = entries,
                    meta = SessionFile.Meta(
                        device = device,
                        app = pkg,
                        query = filter.takeIf { visibleOnly && it.isNotBlank() },
                        source = "LogCactus",
                    ),
                )
                result.fold(
                    onSuccess = { "Saved ${it.entries} lines to ${path.name}" },
                    onFailure = { e -> "Save failed: ${e.message ?: e}" },
                )
            }
            showNotice(message)
        }
    }

    /** Reads [file] as a session off the UI thread, then runs [then] back in the UI scope (or reports the failure). */
    private fun readSession(file: File, then: (SessionFile.Session) -> Unit) {
        uiScope.launch {
            val session = withContext(Dispatchers.IO) { runCatching { SessionFile.load(file) }.getOrNull() }
            if (session == null) {
                showNotice("Not a LogCactus session file: ${file.name}")
            } else {
                then(session)
            }
        }
    }

    fun openSession() {
        val path = FileChoosers.open("Open session") ?: return
        readSession(path) { session -> onOpenSession?.invoke(path.nameWithoutExtension, session) }
    }

    fun compareWithSession() {
        val path = FileChoosers.open("Choose baseline session") ?: return
        val current = latestSnapshot
        readSession(path) { baseline -> uiScope.launch { compareAgainstBaseline(baseline, current, path) } }
    }

    /** Whether the "add device over Wi-Fi" dialog is open. */
    var wifiDialog: Boolean by mutableStateOf(false)

    /** A pair/connect attempt is in flight. */
    var wifiBusy: Boolean by mutableStateOf(false)

    /** The dialog's last status line; null when none. */
    var wifiStatus: String? by mutableStateOf(null)

    /** Services discovered over mDNS. */
    var wifiServices: List<MdnsService> by mutableStateOf(emptyList())

    /** The selected device's id is an ip:port address, i.e. a network device. */
    val selectedIsNetworkDevice: Boolean
        get() = selectedDevice?.id?.contains(':') == true

}
