/*
 * Casts both arguments to text elements and orders them on hasUniqueCharacters alone.
 */
package com.welrotro.release.Function.TEXTRECOGNITION

import java.util.Comparator

// Elements with unique characters come first
class MergeUniqueCharactersComparator : Comparator<Any> {
    override fun compare(a: Any?, b: Any?): Int {
        val b = b as TextRecognitionActivity.TextElement
        val a = a as TextRecognitionActivity.TextElement
        // In Boolean comparison false sorts before true, so negating both flags puts true elements
        // first.
        return compareValues(!a.hasUniqueCharacters, !b.hasUniqueCharacters)
    }
}
