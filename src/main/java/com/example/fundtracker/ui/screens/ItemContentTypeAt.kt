/*
 * Turns an item-based content type function into an index-based one by looking up items[index].
 */
package com.example.fundtracker.ui.screens

/**
        LazyColumn contentType(index) 桥接类。
     */
class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
