package com.example.fundtracker.ui.components

import com.example.fundtracker.model.ScreenshotImportCandidate

// Resolves the lazy list content type of the import candidate at the given index.
class ScreenshotImportDialogContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<ScreenshotImportCandidate>,
) : Function1<Int, Any?> {
    /**
     * A null content type passes through; an out-of-range index throws before contentType runs.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
