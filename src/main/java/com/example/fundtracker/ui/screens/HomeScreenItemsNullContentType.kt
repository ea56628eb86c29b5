package com.example.fundtracker.ui.screens

/**
 * Maps every item to null without reading the argument.
 */
internal object HomeScreenItemsNullKey : Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?): Nothing? = null
}
