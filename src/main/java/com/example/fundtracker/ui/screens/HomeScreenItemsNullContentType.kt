/*
 * Content-type function that gives every item the same null type.
 */
package com.example.fundtracker.ui.screens

internal object HomeScreenItemsNullContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
