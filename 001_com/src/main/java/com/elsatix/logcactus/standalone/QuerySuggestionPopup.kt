/*
 * Attaches a query-completion popup to a text field: a list of filter keys with descriptions,
 * narrowed to the whitespace-delimited token left of the caret and shown just below the field.
 * Ctrl+Space or typing ':' opens it through showPopup, which refills the list before showing it
 * and moves focus to the list. While the popup is open, each key release in the field refills it.
 * Enter or a double-click on a row runs accept, which writes the chosen key over the token around
 * the caret and hides the popup. The runnables share the captured model, list, popup and field,
 * and install returns showPopup so callers can open the popup too.
 */
package com.elsatix.logcactus.standalone

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dimension
import java.awt.Font
import java.awt.event.ActionEvent
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.AbstractAction
import javax.swing.BorderFactory
import javax.swing.DefaultListModel
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.JTextField
import javax.swing.KeyStroke
import javax.swing.ListCellRenderer
import kotlin.jvm.JvmStatic

/**
 * Holds no state besides the fixed suggestion table; each install call builds its own popup and
 * listeners for the given field.
 */
object QuerySuggestionPopup {
  @JvmStatic
  fun install(field: JTextField): Runnable {
    val popup = JPopupMenu()
    popup.isBorderPainted = true

    // Built once per install from the ordered table, so rows appear in the declaration order of
    // suggestions.
    val allSuggestions = suggestions.entries
      .map { SuggestionItem(it.key, it.value) }

    val model = DefaultListModel<SuggestionItem>()
    val list = JList(model)
    list.visibleRowCount = 8
    list.font = Font("SansSerif", Font.PLAIN, 13)
    // Builds a fresh two-label panel each time a row is painted: the key on the left in a
    // monospaced font, and the description filling the rest.
    list.cellRenderer = ListCellRenderer { _, value, _, isSelected, _ ->
      val panel = JPanel(BorderLayout(10, 0))
      panel.border = BorderFactory.createEmptyBorder(3, 6, 3, 6)
      panel.isOpaque = true

      val key = JLabel(value.key)
      key.font = Font("Monospaced", Font.PLAIN, 13)
      val desc = JLabel(value.description)
      desc.font = Font("SansSerif", Font.PLAIN, 12)

      if (isSelected) {
        panel.background = Color(56, 96, 163)
        key.foreground = Color.WHITE
        desc.foreground = Color(221, 232, 255)
      } else {
        panel.background = Color(42, 46, 54)
        key.foreground = Color(230, 234, 244)
        desc.foreground = Color(165, 173, 188)
      }

      panel.add(key, BorderLayout.WEST)
      panel.add(desc, BorderLayout.CENTER)
      panel
    }

    val hint = JTextArea("Use keys: tag:, is:, level:, package:, process:, message:, age:.  Next tip: press Ctrl+Space")
    hint.isEditable = false
    hint.isFocusable = false
    hint.isOpaque = false
    hint.font = Font("SansSerif", Font.PLAIN, 11)
    hint.foreground = Color(130, 140, 155)

    val panel = JPanel(BorderLayout())
    val pane = JScrollPane(list)
    pane.preferredSize = Dimension(560, 220)
    panel.add(pane, BorderLayout.CENTER)
    panel.add(hint, BorderLayout.SOUTH)
    popup.add(panel)

    // Rebuilds the model from scratch on every call. A blank token keeps every suggestion;
    // otherwise a key is kept when it contains the token anywhere, so 'pack' keeps package: and
    // package:mine. The first row is selected so Enter works without using the arrow keys.
    val refill = Runnable {
      val prefix = currentToken(field)
      model.clear()

      allSuggestions.forEach { item ->
        if (prefix.isBlank() || item.key.startsWith(prefix) || item.key.contains(prefix)) {
          model.addElement(item)
        }
      }

      if (!model.isEmpty) {
        list.selectedIndex = 0
      }
    }

    // Replaces the whitespace-delimited token around the caret with the selected key.
    val accept = Runnable {
      val selected = list.selectedValue ?: return@Runnable
      val text = field.text
      val caret = field.caretPosition
      // Start walks left and end walks right from the clamped caret to the nearest whitespace; for
      // the text 'tag:foo lev' with the caret at 11, start is 8 and end is 11.
      val start = (caret.coerceIn(0, text.length).let { pos ->
        var i = pos
        while (i > 0 && !text[i - 1].isWhitespace()) i--
        i
      })
      var end = caret.coerceIn(0, text.length)
      while (end < text.length && !text[end].isWhitespace()) end++

      val replacement = if (selected.key.endsWith(":")) selected.key else selected.key + " "
      val next = text.substring(0, start) + replacement + text.substring(end)
      field.text = next
      field.caretPosition = (start + replacement.length).coerceAtMost(next.length)
      popup.isVisible = false
    }

    list.addMouseListener(object : MouseAdapter() {
      override fun mouseClicked(e: MouseEvent) {
        if (e.clickCount == 2) accept.run()
      }
    })

    // Enter is bound on the list, which holds focus while the popup is open because showPopup
    // requests it.
    list.getInputMap(JComponent.WHEN_FOCUSED).put(
      KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
      "accept",
    )
    list.actionMap.put("accept", object : AbstractAction() {
      override fun actionPerformed(e: ActionEvent) {
        accept.run()
      }
    })

    // Nothing is shown when the token matches no key; a popup that is already visible is not shown
    // again, only refilled and refocused.
    val showPopup = Runnable {
      refill.run()
      if (model.isEmpty) return@Runnable
      if (!popup.isVisible) {
        popup.show(field, 0, field.height + 2)
      }
      list.requestFocusInWindow()
    }

    field.getInputMap(JComponent.WHEN_FOCUSED).put(
      KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, KeyEvent.CTRL_DOWN_MASK),
      "showQueryHelp",
    )
    field.actionMap.put("showQueryHelp", object : AbstractAction() {
      override fun actionPerformed(e: ActionEvent) {
        showPopup.run()
      }
    })

    field.addKeyListener(object : KeyAdapter() {
      override fun keyReleased(e: KeyEvent) {
        // Typing ':' opens the popup only when it is closed, so a second colon leaves an open
        // popup as it is.
        if (e.keyChar == ':') {
          if (!popup.isVisible) {
            showPopup.run()
          }
          return
        }

        // While the popup is open, any other key release re-filters against the updated token.
        if (popup.isVisible) {
          refill.run()
          return
        }

        if (e.keyCode == KeyEvent.VK_ESCAPE) {
          popup.isVisible = false
        }
      }
    })

    return showPopup
  }

  /**
   * Returns the text from the last whitespace before the caret up to the caret, so text after the
   * caret is ignored here, unlike in accept, which replaces it too.
   */
  private fun currentToken(field: JTextField): String {
    val text = field.text
    val caret = field.caretPosition.coerceIn(0, text.length)
    var start = caret
    while (start > 0 && !text[start - 1].isWhitespace()) start--
    return text.substring(start, caret).trim()
  }

  private data class SuggestionItem(val key: String, val description: String)

  /**
   * linkedMapOf keeps insertion order, which becomes the row order in the popup.
   */
  private val suggestions = linkedMapOf(
    "tag:" to "Log tag contains string",
    "is:" to "Filter by type of log message",
    "level:" to "Filter by minimum level",
    "message:" to "Log message contains string",
    "line:" to "Log line contains string",
    "process:" to "Process name or pid contains string",
    "package:" to "Package name contains string",
    "package:mine" to "Only logs for current package",
    "age:" to "Log age: age:30, age:5m, age:1h",
    "tag~:" to "Regex field modifier for tag",
    "-tag:" to "Negation prefix (exclude by key)",
    "is:crash" to "Likely app crash messages",
    "is:stacktrace" to "Java/Kotlin stack trace lines",
    "name:" to "Alias for package filter",
  )
}
