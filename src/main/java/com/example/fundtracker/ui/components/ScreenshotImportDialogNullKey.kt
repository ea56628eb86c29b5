package com.example.fundtracker.ui.components

// Key function that yields no key for any import candidate.
object ScreenshotImportDialogNullKey : Function1<Any?, Nothing?> {
    /**
     * Always returns null, whatever candidate or other value is passed in.
     */
    override fun invoke(it: Any?): Nothing? = null
}
