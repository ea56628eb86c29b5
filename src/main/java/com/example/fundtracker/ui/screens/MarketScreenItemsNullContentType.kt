/*
 * Supplies a lazy-list content-type function that maps any item to null.
 */
package com.example.fundtracker.ui.screens

internal object MarketScreenItemsNullContentType : Function1<Any?, Nothing?> {
    /**
     * Maps every item to null without reading the argument.
     */
    override fun invoke(item: Any?): Nothing? = null
}
