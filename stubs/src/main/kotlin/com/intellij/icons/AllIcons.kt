// Stand-in for IntelliJ's AllIcons (General.Add): a plain solid placeholder shape, a green plus.
package com.intellij.icons

import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

object AllIcons {
    object General {
        @JvmField
        val Add: Icon = object : Icon {
            override fun getIconWidth() = 12
            override fun getIconHeight() = 12
            override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
                g.color = Color(0x3C9A4A)
                g.fillRect(x + 4, y, 4, 12)
                g.fillRect(x, y + 4, 12, 4)
            }
        }
    }
}
