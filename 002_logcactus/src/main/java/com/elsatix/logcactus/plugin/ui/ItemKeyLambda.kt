/*
 * Builds lazy list keys from an index and its item, and the index must lie within items.
 */
package com.elsatix.logcactus.plugin.ui

/** LazyColumn item key: passes the index and its item to [key]. */
internal class ItemKeyLambda(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(i: Int) = key(i, items[i])
}
