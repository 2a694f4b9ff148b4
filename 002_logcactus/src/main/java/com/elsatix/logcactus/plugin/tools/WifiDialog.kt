/*
 * Shows a dialog for attaching a device to adb over Wi-Fi. It can switch a USB-connected device to
 * network mode, pair with a code, connect to a host:port, and list the services found by a network
 * scan. Most buttons pass their WifiAdb call to the run helper, which does the work on an IO
 * coroutine in the given scope and writes the returned message into the shared status label. The
 * USB step takes its device from the session's current selection.
 */
package com.elsatix.logcactus.plugin.tools

import com.elsatix.logcactus.plugin.LogcatSession
import com.elsatix.logcactus.standalone.WifiAdb
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBTextField
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.panel
import javax.swing.JComponent
import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WifiDialog(
    private val project: Project,
    private val session: LogcatSession,
    private val scope: CoroutineScope
) : DialogWrapper(project) {

    private val wifi = WifiAdb()
    private val status = JBLabel(" ")
    private val pairAddress = JBTextField(22)
    private val pairCode = JBTextField(8)
    private val connectAddress = JBTextField(22)
    private val services = JBLabel(" ")

    /**
     * The fields above are initialized before this block runs. init() builds the content through
     * createCenterPanel, so the text fields and labels must be declared ahead of it.
     */
    init {
        title = "Connect via Wi-Fi"
        init()
    }

    // Runs the block off the UI thread and shows its result (or the failure) in the status label.
    private fun run(block: () -> String) {
        status.text = "working…"
        scope.launch(Dispatchers.IO) {
            val msg = runCatching { block() }.getOrElse { "Failed: ${it.message}" }
            withContext(Dispatchers.EDT) { status.text = msg }
        }
    }

    override fun createCenterPanel(): JComponent = panel {
        group("1. Phone is connected by USB") {
            row {
                comment("Switches the selected USB device to network mode and connects to its Wi-Fi address (same network required).")
            }
            row {
                // The button text and enabled state are computed once, when the panel is built.
                // The click reads the selection again and does nothing if no serial is present by
                // then.
                button("Enable Wi-Fi for ${session.selected?.serial ?: "the selected device"}") {
                    // Qualified so that the dialog's run helper is called. Unqualified, the name
                    // would resolve to the standard-library run inside this DSL lambda.
                    session.selected?.serial?.let { this@WifiDialog.run { wifi.enableFromUsb(it).first.message } }
                }.enabled(session.selected?.serial?.let { ':' !in it } == true)
            }
        }

        group("2. Pair (Android 11+, no cable)") {
            row {
                comment("On the phone: Developer options → Wireless debugging → Pair device with pairing code.")
            }
            row("Address:") { cell(pairAddress).align(AlignX.FILL) }
            row("Code:") {
                cell(pairCode)
                button("Pair") { this@WifiDialog.run { wifi.pair(pairAddress.text.trim(), pairCode.text.trim()).message } }
            }
        }

        group("3. Connect") {
            row {
                comment("IP address and port from the main Wireless debugging screen (or 5555 after step 1).")
            }
            row("Address:") {
                cell(connectAddress).align(AlignX.FILL)
                button("Connect") { this@WifiDialog.run { wifi.connect(connectAddress.text.trim()).message } }
            }
        }

        group("Found on the network") {
            row {
                button("Scan") {
                    // Not the helper, because its block ends in Unit rather than a String. scan
                    // runs off the UI thread, and the label update is queued with invokeLater.
                    scope.launch(Dispatchers.IO) {
                        val found = wifi.scan()
                        SwingUtilities.invokeLater {
                            // Each service becomes one HTML line. For example, a pairing service
                            // named p shows as "p — host:port (pairing)", and the lines are joined
                            // with <br> inside <html>.
                            services.text = if (found.isEmpty())
                                "Nothing found — turn on Wireless debugging on the phone"
                            else
                                found.joinToString("<br>", "<html>", "</html>") {
                                    "${it.name} — ${it.hostPort}${if (it.pairing) " (pairing)" else ""}"
                                }
                        }
                    }
                }
            }
            row { cell(services) }
        }

        // The status row sits outside the groups, so every helper call reports into this one
        // label. Whichever call finishes last sets the text.
        row { cell(status) }
    }
}
