package com.elsatix.logcactus.presentation.logcat.compose

private class ItemsIndexedContentType(
    private val items: List<Any?>
) : (Int) -> Any? {

    // The item is read but no content type is assigned.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
