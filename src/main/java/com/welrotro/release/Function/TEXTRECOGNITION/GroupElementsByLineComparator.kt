/*
 * Orders text elements top to bottom by bounding-box top edge, counting a missing bounding box as
 * top 0.
 */
package com.welrotro.release.Function.TEXTRECOGNITION

import java.util.Comparator

class GroupElementsByLineComparator : Comparator<Any> {
    override fun compare(a: Any?, b: Any?): Int {
        val b = b as TextRecognitionActivity.TextElement
        val a = a as TextRecognitionActivity.TextElement
        return compareValues(a.boundingBox?.top ?: 0, b.boundingBox?.top ?: 0)
    }
}
