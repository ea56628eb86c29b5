package com.example.fundtracker.ui.components

import com.example.fundtracker.model.ScreenshotImportCandidate

// Resolves the lazy list key of the import candidate at the given index.
class ScreenshotImportDialogKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<ScreenshotImportCandidate>,
) : Function1<Int, Any> {
    /**
     * The type requires a non-null key; an out-of-range index throws first.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
