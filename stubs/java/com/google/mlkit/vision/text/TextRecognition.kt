// Stand-in for ML Kit text recognition (com.google.mlkit.vision.text: TextRecognition, TextRecognizer,
// TextRecognizerOptionsInterface, Text), whose on-device engine can't run here. Only the members the app
// calls. The work is done by Debian's tesseract-ocr command (`tesseract <image> stdout -l <langs> tsv`),
// whose word rows (with boxes and confidences) become Text's blocks, lines and elements.
package com.google.mlkit.vision.text

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import java.io.File
import java.io.IOException

interface TextRecognizerOptionsInterface {
    /** Tesseract language list of this recogniser, e.g. "eng" or "chi_sim+eng". */
    val tesseractLanguages: String
}

object TextRecognition {
    @JvmStatic
    fun getClient(options: TextRecognizerOptionsInterface): TextRecognizer = TextRecognizer(options)
}

class TextRecognizer internal constructor(private val options: TextRecognizerOptionsInterface) : java.io.Closeable {

    /** Recognises now; the finished task's listeners run on the main thread. */
    fun process(image: InputImage): Task<Text> = try {
        // Unlike ML Kit, which recognises in the background, this blocks the calling thread until
        // tesseract ends.
        Tasks.forResult(recognize(image))
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    /**
     * Does nothing here, whereas ML Kit's close releases the recogniser.
     */
    override fun close() {}

    private fun recognize(image: InputImage): Text {
        val file = File.createTempFile("mlkit-text", ".img")
        try {
            file.writeBytes(image.bytes)
            val process = ProcessBuilder("tesseract", file.path, "stdout", "-l", options.tesseractLanguages, "tsv")
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start()
            val tsv = process.inputStream.bufferedReader(Charsets.UTF_8).readText()
            if (process.waitFor() != 0) throw IOException("tesseract failed with exit code ${process.exitValue()}")
            return parseTsv(tsv)
        } finally {
            file.delete()
        }
    }

    /** Columns: level page_num block_num par_num line_num word_num left top width height conf text. */
    private fun parseTsv(tsv: String): Text {
        val blocks = LinkedHashMap<Int, LinkedHashMap<String, MutableList<Text.Element>>>()
        for (row in tsv.lines().drop(1)) {
            val cols = row.split('\t')
            if (cols.size < 12 || cols[0] != "5") continue
            val word = cols[11].trim()
            if (word.isEmpty()) continue
            val left = cols[6].toInt()
            val top = cols[7].toInt()
            val box = Rect(left, top, left + cols[8].toInt(), top + cols[9].toInt())
            val confidence = (cols[10].toFloat() / 100f).coerceIn(0f, 1f)
            blocks.getOrPut(cols[2].toInt()) { LinkedHashMap() }
                .getOrPut(cols[3] + "/" + cols[4]) { mutableListOf() }
                .add(Text.Element(word, box, confidence))
        }
        return Text(blocks.values.map { lines -> Text.TextBlock(lines.values.map { Text.Line(it) }) })
    }
}

class Text internal constructor(val textBlocks: List<TextBlock>) {
    class TextBlock internal constructor(val lines: List<Line>)
    class Line internal constructor(val elements: List<Element>)
    class Element internal constructor(val text: String, val boundingBox: Rect?, val confidence: Float)
}
