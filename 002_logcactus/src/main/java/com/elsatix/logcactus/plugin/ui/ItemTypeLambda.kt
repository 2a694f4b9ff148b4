package com.elsatix.logcactus.plugin.ui

/** LazyColumn item content type: always null. */
internal class ItemTypeLambda(private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(i: Int): Any? {
        // Reading the item still throws for an index out of range, even though the value is
        // discarded.
        items[i]
        return null
    }
}
