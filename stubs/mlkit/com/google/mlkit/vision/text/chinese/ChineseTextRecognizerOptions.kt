// Stand-in for ML Kit's Chinese-script recognizer options (com.google.mlkit.vision.text.chinese): Chinese script, with
// the Latin letters and digits beside it, is read as tesseract's Simplified Chinese ("chi_sim") by the TextRecognizer
// stand-in.
package com.google.mlkit.vision.text.chinese

class ChineseTextRecognizerOptions private constructor() {
    internal val language = "chi_sim"

    /**
     * This Builder has no setExecutor, unlike ML Kit's options builders.
     */
    class Builder {
        fun build() = ChineseTextRecognizerOptions()
    }
}
