/*
 * Wraps another comparator and uses its result unless it reports a tie, which is then broken by
 * confidence, highest first.
 */
package com.welrotro.release.Function.TEXTRECOGNITION

import java.util.Comparator

class MergeThenByDescendingComparator(private val previous: Comparator<Any>) : Comparator<Any> {
    override fun compare(a: Any?, b: Any?): Int {
        val previousResult = previous.compare(a, b)
        // Passing b before a makes this tie-break descending.
        return if (previousResult != 0) previousResult else compareValues((b as TextRecognitionActivity.TextElement).confidence, (a as TextRecognitionActivity.TextElement).confidence)
    }
}
