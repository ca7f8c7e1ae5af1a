/*
 * Wraps another comparator and uses its result unless it reports a tie, which is then broken by
 * ascending recognizer type.
 */
package com.welrotro.release.Function.TEXTRECOGNITION

import java.util.Comparator

class MergeThenByComparator(private val previous: Comparator<Any>) : Comparator<Any> {
    override fun compare(a: Any?, b: Any?): Int {
        val previousResult = previous.compare(a, b)
        // Both arguments are cast to text elements only on a tie.
        return if (previousResult != 0) previousResult else compareValues((a as TextRecognitionActivity.TextElement).recognizerType, (b as TextRecognitionActivity.TextElement).recognizerType)
    }
}
