// Stand-in for Jewel's Orientation.
package org.jetbrains.jewel.ui

enum class Orientation { Horizontal, Vertical }
