// Stand-in for ML Kit's Chinese recogniser options (com.google.mlkit.vision.text.chinese): like ML Kit's
// Chinese model it reads Chinese and Latin script, done by tesseract-ocr with chi_sim and eng data.
package com.google.mlkit.vision.text.chinese

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface

class ChineseTextRecognizerOptions private constructor() : TextRecognizerOptionsInterface {
    override val tesseractLanguages = "chi_sim+eng"

    class Builder {
        fun build() = ChineseTextRecognizerOptions()
    }
}
