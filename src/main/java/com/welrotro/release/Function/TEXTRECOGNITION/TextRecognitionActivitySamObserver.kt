/*
 * Adapts a Kotlin function to a LiveData Observer that passes each changed value to the function.
 * Equality and hash code follow the wrapped function, so two adapters around the same function
 * count as one observer.
 */
package com.welrotro.release.Function.TEXTRECOGNITION

import androidx.lifecycle.Observer
import kotlin.Function
import kotlin.jvm.internal.FunctionAdapter

internal class TextRecognitionActivitySamObserver(private val function: (Any?) -> Unit) : Observer<Any?>, FunctionAdapter {
    override fun getFunctionDelegate(): Function<*> = this.function

    override fun onChanged(value: Any?) {
        this.function.invoke(value)
    }

    override fun equals(other: Any?): Boolean {
        if (other !is Observer<*> || other !is FunctionAdapter) {
            return false
        } else {
            return this.functionDelegate == other.functionDelegate
        }
    }

    override fun hashCode(): Int {
        return this.functionDelegate.hashCode()
    }
}
