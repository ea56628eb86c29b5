/*
 * Maps a list index to its item's key by applying key to items[index].
 */
package com.example.fundtracker.ui.screens

internal class HomeScreenItemsKeyAdapter(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        val item = items[index]
        return key(item)
    }
}
