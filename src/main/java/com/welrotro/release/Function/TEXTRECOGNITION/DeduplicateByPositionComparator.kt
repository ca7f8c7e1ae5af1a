/*
 * Both arguments are cast to merged text blocks, so sorting a list that holds any other type
 * throws ClassCastException at comparison time.
 */
package com.welrotro.release.Function.TEXTRECOGNITION

import java.util.Comparator

// Orders merged blocks by confidence, highest first
class DeduplicateByPositionComparator : Comparator<Any> {
    override fun compare(a: Any?, b: Any?): Int {
        val b = b as TextRecognitionActivity.MergedTextBlock
        val a = a as TextRecognitionActivity.MergedTextBlock
        // Passing b before a reverses the natural order.
        return compareValues(b.confidence, a.confidence)
    }
}
