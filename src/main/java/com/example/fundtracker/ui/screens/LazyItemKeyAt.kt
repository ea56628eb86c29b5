/*
 * Looks up items[index] the same way for keys, so the key function must return a non-null key for
 * every item.
 */
package com.example.fundtracker.ui.screens

/**
        LazyColumn key(index) 桥接类。
     */
class LazyItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
