// Stand-ins for IntelliJ's JBScrollPane, JBTextArea, JBLabel and JBTextField: the plain Swing ones.
package com.intellij.ui.components

import java.awt.Component
import javax.swing.JLabel
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.JTextField

class JBScrollPane(view: Component) : JScrollPane(view)

class JBTextArea(text: String) : JTextArea(text)

class JBLabel(text: String) : JLabel(text)

class JBTextField(columns: Int) : JTextField(columns)
