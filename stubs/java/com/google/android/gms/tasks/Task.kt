// Stand-in for Google Play services' com.google.android.gms.tasks.Task (part of Google Play
// services, which cannot run here; shared by the location and ML Kit stand-ins). Only the members
// the app calls: addOnSuccessListener and addOnFailureListener. A Task here is already finished
// when it is handed out; like the real one, its listeners are called on the main thread, after
// the call that adds them has returned.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

fun interface OnSuccessListener<T> {
    fun onSuccess(result: T)
}

fun interface OnFailureListener {
    fun onFailure(e: Exception)
}

class Task<T> private constructor(private val result: T?, private val error: Exception?) {

    fun addOnSuccessListener(listener: OnSuccessListener<in T>): Task<T> {
        if (error == null) {
            @Suppress("UNCHECKED_CAST")
            mainHandler.post { listener.onSuccess(result as T) }
        }
        return this
    }

    fun addOnFailureListener(listener: OnFailureListener): Task<T> {
        if (error != null) {
            mainHandler.post { listener.onFailure(error) }
        }
        return this
    }

    companion object {
        private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

        internal fun <T> succeeded(result: T): Task<T> = Task(result, null)

        internal fun <T> failed(e: Exception): Task<T> = Task(null, e)
    }
}
