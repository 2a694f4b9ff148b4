// Stand-in for IntelliJ's editor colour scheme (EditorColorsManager, EditorColorsScheme,
// TextAttributesKey, TextAttributes): the stand-in IDE has no scheme, so every lookup answers null.
package com.intellij.openapi.editor.colors

import java.awt.Color

class TextAttributes(val foregroundColor: Color?, val backgroundColor: Color?)

class TextAttributesKey private constructor(externalName: String) {
    companion object {
        @JvmStatic
        fun find(externalName: String) = TextAttributesKey(externalName)
    }
}

class EditorColorsScheme internal constructor() {
    fun getAttributes(key: TextAttributesKey?): TextAttributes? = null
}

class EditorColorsManager private constructor() {
    val globalScheme = EditorColorsScheme()

    companion object {
        private val instance = EditorColorsManager()

        @JvmStatic
        fun getInstance(): EditorColorsManager = instance
    }
}
