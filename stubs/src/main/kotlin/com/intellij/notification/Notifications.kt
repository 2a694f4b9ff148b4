// Stand-in for IntelliJ's notifications (NotificationGroupManager, Notification, NotificationAction,
// NotificationType): a notice shows as a small non-modal Swing dialog with its actions as buttons.
package com.intellij.notification

import com.intellij.openapi.project.Project
import java.awt.GraphicsEnvironment
import java.awt.KeyboardFocusManager
import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.JOptionPane
import javax.swing.SwingUtilities

enum class NotificationType(val messageType: Int) {
    INFORMATION(JOptionPane.INFORMATION_MESSAGE),
    WARNING(JOptionPane.WARNING_MESSAGE),
    ERROR(JOptionPane.ERROR_MESSAGE),
}

abstract class NotificationAction(val text: String) {
    abstract fun run()

    companion object {
        @JvmStatic
        fun createSimple(text: String, action: Runnable): NotificationAction =
            object : NotificationAction(text) { override fun run() = action.run() }
    }
}

class Notification(val groupId: String, val content: String, val type: NotificationType) {
    private val actions = ArrayList<NotificationAction>()

    fun addAction(action: NotificationAction): Notification = also { actions += action }

    /** The notice goes to the log under the group's name, as the IDE's event log keeps it; with a screen it also shows. */
    fun notify(project: Project?) {
        java.util.logging.Logger.getLogger(groupId).info("$type: $content")
        if (GraphicsEnvironment.isHeadless()) return
        SwingUtilities.invokeLater {
            lateinit var dialog: JDialog
            // Any action's button closes the notice before running it, even one made by
            // createSimple, which in IntelliJ leaves the notification open.
            val buttons = actions.map { a -> JButton(a.text).apply { addActionListener { dialog.dispose(); a.run() } } } +
                JButton("Close").apply { addActionListener { dialog.dispose() } }
            dialog = JOptionPane(content, type.messageType, JOptionPane.DEFAULT_OPTION, null, buttons.toTypedArray())
                .createDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow, groupId)
            dialog.isModal = false
            dialog.isVisible = true
        }
    }
}

class NotificationGroup(private val id: String) {
    fun createNotification(content: String, type: NotificationType) = Notification(id, content, type)
}

class NotificationGroupManager private constructor() {
    fun getNotificationGroup(groupId: String) = NotificationGroup(groupId)

    companion object {
        private val instance = NotificationGroupManager()

        @JvmStatic
        fun getInstance(): NotificationGroupManager = instance
    }
}
