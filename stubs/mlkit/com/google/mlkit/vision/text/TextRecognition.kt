// Stand-in for ML Kit text recognition (com.google.mlkit.vision.text: TextRecognition, TextRecognizer, Text), whose
// on-device recognizer needs an Android native library that can't run here. Recognition hands on to Debian's
// tesseract-ocr (the `tesseract` command) in the options' language; its paragraphs become text blocks, their lines
// the blocks' lines. process() returns a play-services Task, so the app's kotlinx.coroutines.tasks.await() works.
package com.google.mlkit.vision.text

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import java.io.Closeable
import java.io.File
import java.util.concurrent.Executors

object TextRecognition {
    @JvmStatic
    fun getClient(options: ChineseTextRecognizerOptions): TextRecognizer = TextRecognizer(options.language)
}

class TextRecognizer internal constructor(private val language: String) : Closeable {
    private val executor = Executors.newSingleThreadExecutor { Thread(it, "text-recognizer").apply { isDaemon = true } }

    /** Recognizes the image's text on the recognizer's own thread. */
    fun process(image: InputImage): Task<Text> = Tasks.call(executor) {
        val file = File.createTempFile("text-recognizer", ".img")
        try {
            file.writeBytes(image.bytes)
            val tesseract = ProcessBuilder("tesseract", file.path, "stdout", "-l", language)
                .redirectError(ProcessBuilder.Redirect.to(File("/dev/null"))).start()
            val output = tesseract.inputStream.bufferedReader().use { it.readText() }
            check(tesseract.waitFor() == 0) { "tesseract failed with exit code ${tesseract.exitValue()}" }
            Text(output.split(Regex("""\n\s*\n""")).map { block -> block.lines().filter { it.isNotBlank() } }
                .filter { it.isNotEmpty() }.map { lines -> Text.TextBlock(lines.map { Text.Line(it) }) })
        } finally {
            file.delete()
        }
    }

    override fun close() = executor.shutdown()
}

/**
 * Gives only blocks and their lines' text; ML Kit's Text also has the whole text, bounding boxes
 * and languages.
 */
class Text internal constructor(val textBlocks: List<TextBlock>) {
    class TextBlock internal constructor(val lines: List<Line>)
    class Line internal constructor(val text: String)
}
