/*
 * Maps a list index to its item's content type by looking the item up in items.
 */
package com.example.fundtracker.ui.screens

internal class HomeScreenItemsContentTypeAdapter(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return contentType(item)
    }
}
