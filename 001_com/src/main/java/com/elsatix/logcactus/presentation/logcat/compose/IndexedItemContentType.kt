package com.elsatix.logcactus.presentation.logcat.compose

class IndexedItemContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        // All rows share the default (null) content type.
        return null
    }
}
