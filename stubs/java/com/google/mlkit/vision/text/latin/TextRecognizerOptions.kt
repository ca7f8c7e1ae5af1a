// Stand-in for ML Kit's Latin-script recogniser options (com.google.mlkit.vision.text.latin):
// recognition is done by tesseract-ocr with its English data (see TextRecognition.kt).
package com.google.mlkit.vision.text.latin

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface

class TextRecognizerOptions private constructor() : TextRecognizerOptionsInterface {
    override val tesseractLanguages = "eng"

    companion object {
        @JvmField
        val DEFAULT_OPTIONS = TextRecognizerOptions()
    }
}
