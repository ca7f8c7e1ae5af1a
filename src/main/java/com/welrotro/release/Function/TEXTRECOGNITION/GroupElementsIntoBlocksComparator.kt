/*
 * Orders text elements left to right by bounding-box left edge, counting a missing bounding box as
 * left 0.
 */
package com.welrotro.release.Function.TEXTRECOGNITION

import java.util.Comparator

class GroupElementsIntoBlocksComparator : Comparator<Any> {
    override fun compare(a: Any?, b: Any?): Int {
        val b = b as TextRecognitionActivity.TextElement
        val a = a as TextRecognitionActivity.TextElement
        return compareValues(a.boundingBox?.left ?: 0, b.boundingBox?.left ?: 0)
    }
}
