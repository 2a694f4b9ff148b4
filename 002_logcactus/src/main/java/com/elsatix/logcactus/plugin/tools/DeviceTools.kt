/*
 * Turns device-menu clicks into device work: each entry point reads the selected device from the
 * shared LogcatSession, resolves a target package when one is needed, runs the DeviceActions,
 * SessionFile or WifiAdb call on the IO dispatcher inside the injected scope, and reports the
 * outcome as a balloon or dialog. Coroutines switch to Dispatchers.EDT before showing any dialog.
 * Save, open and compare move log entries between the live buffer and .logcactus files, and loaded
 * sessions go to the openSessionTab callback or a report dialog.
 */
package com.elsatix.logcactus.plugin.tools

import com.android.tools.idea.logcat.standalone.core.LogEntry
import com.elsatix.logcactus.plugin.LogcatSession
import com.elsatix.logcactus.standalone.ActionResult
import com.elsatix.logcactus.standalone.DeviceActions
import com.elsatix.logcactus.standalone.ForegroundAppParser
import com.elsatix.logcactus.standalone.ForegroundAppTracker
import com.intellij.ide.actions.RevealFileAction
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.fileChooser.FileChooserFactory
import com.intellij.openapi.fileChooser.FileSaverDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/** UI-side orchestration of the device menu: picks the target app (mine vs foreground),
 * runs the [DeviceActions] off the EDT, and reports back to the user. */
class DeviceTools(
    internal val project: Project,
    internal val session: LogcatSession,
    private val scope: CoroutineScope,
    private val openSessionTab: (name: String, entries: List<LogEntry>) -> Unit,
) {
    internal val actions = DeviceActions()
    /**
     * Asked by targetPackage for the foreground package of a given serial.
     */
    private val tracker = ForegroundAppTracker()

    /**
     * An optional action becomes a clickable link on the balloon, as with the "Show in folder"
     * link in screenshot.
     */
    internal fun notify(message: String, type: NotificationType = NotificationType.INFORMATION, action: NotificationAction? = null) {
        val n = NotificationGroupManager.getInstance().getNotificationGroup("LogCactus").createNotification(message, type)
        action?.let { n.addAction(it) }
        n.notify(project)
    }

    /**
     * Failed results are shown as warnings so they stand out from successes.
     */
    private fun report(r: ActionResult) =
        notify(r.message, if (r.ok) NotificationType.INFORMATION else NotificationType.WARNING)

    /**
     * Queues the block on the EDT, which connectWifi uses to build its dialog there.
     */
    private fun ui(block: () -> Unit) = ApplicationManager.getApplication().invokeLater(block)

    /** The package the device-lifecycle commands target: "my app" if filled in, otherwise
     * whatever is in the foreground on the device screen. */
    suspend fun targetPackage(): String? = withContext(Dispatchers.IO) {
        // Returns null when no device is selected, the same result as an unknown foreground app.
        val serial = session.selected?.serial ?: return@withContext null
        // A blank setting counts as unset: "  " becomes null, so the foreground app is used
        // instead.
        val mine = session.minePackage.takeIf { it.isNotBlank() }
        // A system shell in the foreground yields null, so lifecycle commands are never aimed at
        // it.
        mine ?: tracker.current(serial)?.takeIf { !ForegroundAppParser.isSystemShell(it) }
    }

    private fun onTarget(block: suspend (serial: String, pkg: String) -> Unit) {
        // The device check runs before launching, so a missing device is reported at once without
        // starting a coroutine.
        val serial = session.selected?.serial ?: return notify("No device selected", NotificationType.WARNING)
        scope.launch {
            val pkg = targetPackage()
            // This warning also covers a device deselected between the check above and the lookup,
            // because targetPackage then returns null.
            if (pkg == null) {
                notify("Could not determine the app on the device screen", NotificationType.WARNING)
                return@launch
            }
            block(serial, pkg)
        }
    }

    fun restartApp() = onTarget { s, p -> report(withContext(Dispatchers.IO) { restartAppAction(s, p) }) }
    fun forceStop() = onTarget { s, p -> report(withContext(Dispatchers.IO) { ForceStopAction(this@DeviceTools, s, p)() }) }
    fun clearCache() = onTarget { s, p -> report(withContext(Dispatchers.IO) { ClearCacheAction(this@DeviceTools, s, p)() }) }
    /**
     * Nothing is cleared unless the user confirms with YES.
     */
    fun clearData() = onTarget { s, p ->
        val ok = withContext(Dispatchers.EDT) { ClearDataConfirmation(this@DeviceTools, p)() }
        if (ok) report(withContext(Dispatchers.IO) { ClearDataAction(this@DeviceTools, s, p)() })
    }

    fun openDeepLink() = onTarget { s, p ->
        val uri = withContext(Dispatchers.EDT) {
            // The dialog returns null on cancel; a null or blank answer skips the action.
            askDeepLinkUri()
        }
        if (!uri.isNullOrBlank()) report(withContext(Dispatchers.IO) { OpenDeepLinkAction(this@DeviceTools, s, uri, p)() })
    }

    fun appInfo() = onTarget { s, p ->
        val details = withContext(Dispatchers.IO) { AppDetailsLoader(this@DeviceTools, s, p)() }
        withContext(Dispatchers.EDT) { AppInfoMessage(this@DeviceTools, details, p)() }
    }

    /**
     * Needs no package, so it checks the device itself instead of going through onTarget.
     */
    fun screenshot() {
        val serial = session.selected?.serial ?: return notify("No device selected", NotificationType.WARNING)
        scope.launch {
            // A null file signals a failed capture.
            val file = withContext(Dispatchers.IO) { screenshotFile(serial) }
            if (file == null) {
                notify("Screenshot failed", NotificationType.WARNING)
            } else {
                notify(
                    "Screenshot saved: ${file.name}",
                    action = NotificationAction.createSimple("Show in folder") { RevealFileAction.openFile(file) },
                )
            }
        }
    }

    // region session save / open / compare

    fun saveSession() {
        val whole = session.bufferSnapshot()
        // An empty buffer warns and returns before any dialog appears.
        if (whole.isEmpty()) return notify("Nothing to save: the log is empty", NotificationType.WARNING)
        val choice = Messages.showDialog(project, "Which lines to save?", "Save Session",
            arrayOf("Visible by filter", "Whole buffer", "Cancel"), 0, Messages.getQuestionIcon())
        // Any index outside 0..1, including the Cancel button at index 2, ends the save.
        if (choice !in 0..1) return
        // Choice 0 saves only the lines the current filter shows; choice 1 saves the snapshot
        // taken above.
        val entries = if (choice == 0) session.visible else whole
        // Year-to-second digits make default file names unique per second and sort them by time.
        val stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"))
        // Cancelling the save dialog gives a null wrapper and returns without writing.
        val target = FileChooserFactory.getInstance()
            .createSaveFileDialog(FileSaverDescriptor("Save Session", "Choose a file", "logcactus"), project)
            .save(null, "logcactus-$stamp.logcactus")?.file ?: return
        scope.launch(Dispatchers.IO) {
            // Writing happens off the EDT, and the notice follows only after write returns.
            saveSessionFile(target, entries)
        }
    }

    /**
     * Lets the user pick one .logcactus file and converts it to a java.io.File; returns null on
     * cancel.
     */
    private fun chooseSession(title: String): File? {
        val vf = FileChooser.chooseFile(
            FileChooserDescriptorFactory.createSingleFileDescriptor("logcactus").withTitle(title), project, null,
        ) ?: return null
        return File(vf.path)
    }

    fun openSession() {
        val file = chooseSession("Open Session") ?: return
        scope.launch {
            val sess = withContext(Dispatchers.IO) { SessionLoader(file)() }
            // A null read means the file did not parse as a session.
            if (sess == null) notify("${file.name} is not a LogCactus session", NotificationType.WARNING)
            else withContext(Dispatchers.EDT) { openSessionTab(file.name, sess.entries) }
        }
    }

    fun compareWithSession() {
        val file = chooseSession("Compare With Session") ?: return
        scope.launch {
            val base = withContext(Dispatchers.IO) { readSession(file) }
            if (base == null) return@launch notify("${file.name} is not a LogCactus session", NotificationType.WARNING)
            // The live buffer is captured after the file loads and is compared against it.
            val current = session.bufferSnapshot()
            // Building the diff report is CPU work, so it runs on Dispatchers.Default rather than
            // IO.
            val md = withContext(Dispatchers.Default) { SessionDiffMarkdown(base, current, file)() }
            withContext(Dispatchers.EDT) { ComparisonReportShower(this@DeviceTools, md)() }
        }
    }

    // endregion

    fun connectWifi() = ui { WifiDialog(project, session, scope).show() }

    fun disconnectWifi() {
        // With no device selected this returns silently, unlike the other actions, which warn.
        val serial = session.selected?.serial ?: return
        scope.launch { report(withContext(Dispatchers.IO) { WifiDisconnect(serial)() }) }
    }
}
