// Stand-in for Jewel's AllIconsKeys (the IDE's icons): each key is a plain solid placeholder shape in
// one colour, with a short word that names it on icon-only buttons.
package org.jetbrains.jewel.ui.icons

import androidx.compose.foundation.shape.GenericShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape

/**
 * Unlike Jewel's IconKey, which points to icon image paths, this one only holds what the stub
 * draws: a word, a colour and a shape.
 */
class IconKey(val word: String, val color: Color, val shape: Shape = RoundedCornerShape(3))

private val down = GenericShape { size, _ -> moveTo(0f, size.height * 0.25f); lineTo(size.width, size.height * 0.25f); lineTo(size.width / 2, size.height * 0.8f) }
private val right = GenericShape { size, _ -> moveTo(size.width * 0.25f, 0f); lineTo(size.width * 0.8f, size.height / 2); lineTo(size.width * 0.25f, size.height) }
private val grey = Color(0xFF6C707E)
private val blue = Color(0xFF3574F0)
private val red = Color(0xFFDB3B4B)
private val green = Color(0xFF3C9A4A)

object AllIconsKeys {
    object Actions {
        val GC = IconKey("Clear", grey)
        val Pause = IconKey("Pause", grey)
        val Restart = IconKey("Restart", green)
        val ToggleSoftWrap = IconKey("Wrap", grey)
        val Collapseall = IconKey("Fold", grey)
        val PreviousOccurence = IconKey("Prev", blue)
        val NextOccurence = IconKey("Next", blue)
        val Share = IconKey("Report", grey)
    }

    object RunConfigurations {
        val Scroll_down = IconKey("End", grey)
    }

    object Nodes {
        val Bookmark = IconKey("Marks", blue)
        val Services = IconKey("Device", grey)
    }

    object General {
        val Error = IconKey("Crash", red)
        val GearPlain = IconKey("Format", grey)
        val ChevronDown = IconKey("", grey, down)
        val ChevronRight = IconKey("", grey, right)
    }
}
