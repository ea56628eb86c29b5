// Stand-in for ML Kit's Latin-script recognizer options (com.google.mlkit.vision.text.latin): Latin script is read as
// tesseract's English ("eng") by the TextRecognizer stand-in.
package com.google.mlkit.vision.text.latin

class TextRecognizerOptions private constructor() {
    internal val language = "eng"

    class Builder {
        fun build() = TextRecognizerOptions()
    }
}
