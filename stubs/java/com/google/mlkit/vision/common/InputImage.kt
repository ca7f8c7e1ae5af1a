// Stand-in for ML Kit's com.google.mlkit.vision.common.InputImage (only the members the app calls):
// the image is read from its Uri into memory; the recognisers' stand-ins work on those bytes.
package com.google.mlkit.vision.common

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.IOException

class InputImage private constructor(internal val bytes: ByteArray, val width: Int, val height: Int) {

    companion object {
        @JvmStatic
        @Throws(IOException::class)
        fun fromFilePath(context: Context, imageUri: Uri): InputImage {
            val bytes = context.contentResolver.openInputStream(imageUri)?.use { it.readBytes() }
                ?: throw IOException("Unable to open $imageUri")
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw IOException("Not an image: $imageUri")
            return InputImage(bytes, bounds.outWidth, bounds.outHeight)
        }
    }
}
