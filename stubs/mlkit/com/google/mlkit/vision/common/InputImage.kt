// Stand-in for ML Kit's InputImage (com.google.mlkit.vision.common), whose recognizer needs an Android native library
// that can't run here: it holds the bytes of the image file the app names, for the TextRecognizer stand-in.
package com.google.mlkit.vision.common

import android.content.Context
import android.net.Uri
import java.io.IOException

/**
 * Holds only the raw file bytes; ML Kit's InputImage also gives width, height and rotation.
 */
class InputImage private constructor(internal val bytes: ByteArray) {
    companion object {
        /** Reads the image behind [imageUri] through the content resolver. */
        @JvmStatic
        @Throws(IOException::class)
        fun fromFilePath(context: Context, imageUri: Uri): InputImage = InputImage(
            context.contentResolver.openInputStream(imageUri)?.use { it.readBytes() } ?: throw IOException("Cannot open $imageUri")
        )
    }
}
