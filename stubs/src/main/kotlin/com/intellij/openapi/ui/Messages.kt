// Stand-in for IntelliJ's Messages: modal message, yes/no, choice and input dialogs as JOptionPane.
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import java.awt.KeyboardFocusManager
import javax.swing.Icon
import javax.swing.JOptionPane
import javax.swing.UIManager

/** Stand-in for IntelliJ's input check of an input dialog (callers pass none). */
interface InputValidator

/** Stand-in for IntelliJ's TestDialog: answers a message dialog in a test, in place of the user. */
fun interface TestDialog {
    fun show(message: String): Int
}

/** Stand-in for IntelliJ's TestDialogManager: while a [TestDialog] is set, message dialogs ask it and show nothing. */
object TestDialogManager {
    @Volatile private var dialog: TestDialog? = null

    /** Sets [newDialog]; null lets the user answer again. */
    @JvmStatic
    fun setTestDialog(newDialog: TestDialog?) { dialog = newDialog }

    internal fun answer(message: String): Int? = dialog?.show(message)
}

object Messages {
    const val YES = 0

    @JvmStatic
    fun getWarningIcon(): Icon = UIManager.getIcon("OptionPane.warningIcon")

    @JvmStatic
    fun getQuestionIcon(): Icon = UIManager.getIcon("OptionPane.questionIcon")

    private fun parent() = KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow

    @JvmStatic
    fun showDialog(project: Project?, message: String, title: String, options: Array<String>, defaultOptionIndex: Int, icon: Icon?): Int =
        TestDialogManager.answer(message) ?: JOptionPane.showOptionDialog(parent(), message, title, JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE,
            icon, options, options[defaultOptionIndex])

    @JvmStatic
    fun showYesNoDialog(project: Project?, message: String, title: String, yesText: String, noText: String, icon: Icon?): Int =
        showDialog(project, message, title, arrayOf(yesText, noText), 0, icon)

    @JvmStatic
    fun showInfoMessage(project: Project?, message: String, title: String) =
        JOptionPane.showMessageDialog(parent(), message, title, JOptionPane.INFORMATION_MESSAGE)

    @JvmStatic
    fun showInputDialog(project: Project?, message: String, title: String, icon: Icon?, initialValue: String?, validator: InputValidator?): String? =
        JOptionPane.showInputDialog(parent(), message, title, JOptionPane.QUESTION_MESSAGE, icon, null, initialValue) as String?
}
