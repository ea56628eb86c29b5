package com.example.fundtracker.ui.screens

internal object MarketScreenItemsNullKey : Function1<Any?, Nothing?> {
    /**
     * Maps every item to null without reading the argument.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
