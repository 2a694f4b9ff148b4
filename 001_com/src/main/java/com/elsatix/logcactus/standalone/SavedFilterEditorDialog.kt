/*
 * Presents a modal form for creating or editing a saved logcat filter and reports what the user
 * chose. showDialog builds the dialog, blocks in setVisible until it is disposed, then reads the
 * result field that the button listeners set. The fields are filled from an initial filter when
 * one is given. Save turns the form back into a SavedLogcatFilter with blank inputs as null,
 * Delete returns the initial filter unchanged, and Cancel or closing the window leaves the default
 * CANCEL result.
 */
package com.elsatix.logcactus.standalone

import com.android.tools.idea.logcat.standalone.core.SavedLogcatFilter
import java.awt.BorderLayout
import java.awt.Component
import java.awt.FlowLayout
import java.awt.Frame
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import java.awt.Window
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextField
import kotlin.jvm.JvmStatic

class SavedFilterEditorDialog private constructor(
  owner: Window,
  initial: SavedLogcatFilter?,
) : JDialog(owner as? Frame, "Edit Filter Configuration", true) {

  enum class Action {
    SAVE,
    DELETE,
    CANCEL,
  }

  /**
   * filter is the collected form on SAVE, the initial filter on DELETE and null on CANCEL.
   */
  class Result(
    val action: Action,
    val filter: SavedLogcatFilter?,
  )

  private val nameField = JTextField(24)
  private val messageField = JTextField(24)
  private val messageRegex = JCheckBox("Regex", true)
  /**
   * The empty first entry stands for no level; collect maps it to null.
   */
  private val levelBox = JComboBox(arrayOf("", "VERBOSE", "DEBUG", "INFO", "WARN", "ERROR"))
  private val tagField = JTextField(24)
  private val tagRegex = JCheckBox("Regex", true)
  private val pidField = JTextField(24)
  private val packageField = JTextField(24)
  private val packageRegex = JCheckBox("Regex", true)
  /**
   * Stays CANCEL unless Save or Delete replaces it before dispose, so closing the window also
   * yields CANCEL.
   */
  private var result = Result(Action.CANCEL, null)

  init {
    defaultCloseOperation = DISPOSE_ON_CLOSE

    val form = JPanel(GridBagLayout())
    val constraints = GridBagConstraints().apply {
      insets = Insets(4, 6, 4, 6)
      anchor = GridBagConstraints.WEST
      fill = GridBagConstraints.HORIZONTAL
      weightx = 1.0
    }

    addRow(form, constraints, 0, "Name", nameField, null)
    addRow(form, constraints, 1, "Message", messageField, messageRegex)
    addRow(form, constraints, 2, "Min level", levelBox, null)
    addRow(form, constraints, 3, "Tag", tagField, tagRegex)
    addRow(form, constraints, 4, "PID", pidField, null)
    addRow(form, constraints, 5, "Package", packageField, packageRegex)

    /**
     * Null strings become empty text, so collect maps untouched fields back to null.
     */
    if (initial != null) {
      nameField.text = initial.name.orEmpty()
      messageField.text = initial.logMessagePattern.orEmpty()
      messageRegex.isSelected = initial.isLogMessageRegex
      levelBox.selectedItem = initial.logLevel.orEmpty()
      tagField.text = initial.logTagPattern.orEmpty()
      tagRegex.isSelected = initial.isLogTagRegex
      pidField.text = initial.pid.orEmpty()
      packageField.text = initial.packageNamePattern.orEmpty()
      packageRegex.isSelected = initial.isPackageNameRegex
    }

    val save = JButton("Save")
    save.addActionListener {
      result = Result(Action.SAVE, collect())
      dispose()
    }

    val delete = JButton("Delete")
    /**
     * Enabled only when the initial filter has a non-blank name, so it stays disabled when initial
     * is null.
     */
    delete.isEnabled = initial?.name?.isNotBlank() == true
    delete.addActionListener {
      result = Result(Action.DELETE, initial)
      dispose()
    }

    val cancel = JButton("Cancel")
    cancel.addActionListener {
      dispose()
    }

    val buttons = JPanel(FlowLayout(FlowLayout.RIGHT, 8, 6))
    buttons.add(delete)
    buttons.add(cancel)
    buttons.add(save)

    layout = BorderLayout()
    add(form, BorderLayout.CENTER)
    add(buttons, BorderLayout.SOUTH)
    pack()
    setLocationRelativeTo(owner)
  }

  /**
   * Trims every text input and stores each empty one as null, so a name of '  ' becomes null; the
   * regex flags are copied as they are.
   */
  private fun collect(): SavedLogcatFilter {
    return SavedLogcatFilter(
      name = nullable(nameField.text),
      logMessagePattern = nullable(messageField.text),
      isLogMessageRegex = messageRegex.isSelected,
      logLevel = nullable(levelBox.selectedItem?.toString().orEmpty()),
      logTagPattern = nullable(tagField.text),
      isLogTagRegex = tagRegex.isSelected,
      pid = nullable(pidField.text),
      packageNamePattern = nullable(packageField.text),
      isPackageNameRegex = packageRegex.isSelected,
    )
  }

  companion object {
    @JvmStatic
    fun showDialog(owner: Window, initial: SavedLogcatFilter?): Result {
      val dialog = SavedFilterEditorDialog(owner, initial)
      // The dialog is modal, so this call returns only after a button or the close box disposes
      // it.
      dialog.isVisible = true
      return dialog.result
    }

    /**
     * Places one form row: the label in column 0 with no extra width, the input in column 1 taking
     * the spare width, and an optional extra in column 2. The shared constraints object is
     * mutated, so gridx, gridy and weightx are set again on every use.
     */
    private fun addRow(
      form: JPanel,
      c: GridBagConstraints,
      row: Int,
      label: String,
      field: Component,
      extra: Component?,
    ) {
      c.gridx = 0
      c.gridy = row
      c.weightx = 0.0
      form.add(JLabel(label), c)

      c.gridx = 1
      c.weightx = 1.0
      form.add(field, c)

      if (extra != null) {
        c.gridx = 2
        c.weightx = 0.0
        form.add(extra, c)
      }
    }

    /**
     * Returns null for a null, empty or all-whitespace string, and the trimmed text otherwise.
     */
    private fun nullable(text: String?): String? {
      val value = text?.trim().orEmpty()
      return value.ifEmpty { null }
    }
  }
}
