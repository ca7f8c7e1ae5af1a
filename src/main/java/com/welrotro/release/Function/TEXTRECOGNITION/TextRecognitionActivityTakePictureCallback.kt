/*
 * CameraX save callback. On success it hands the file's Uri to the activity's handleSelectedImage
 * and shows a success toast, and on failure it shows the exception message.
 */
package com.welrotro.release.Function.TEXTRECOGNITION

import android.net.Uri
import android.widget.Toast
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import java.io.File

class TextRecognitionActivityTakePictureCallback internal constructor(internal var file: File, internal var activity: TextRecognitionActivity) : ImageCapture.OnImageSavedCallback {

    override fun onImageSaved(output: ImageCapture.OutputFileResults) {
        // The output results are not read: the Uri comes from the file this callback was built
        // with, so it must be the capture's output file.
        val uri = Uri.fromFile(file)
        activity.handleSelectedImage(uri)
        Toast.makeText(activity, "拍照成功", Toast.LENGTH_SHORT).show()
    }

    override fun onError(exception: ImageCaptureException) {
        Toast.makeText(activity, "拍照失败: " + exception.message, Toast.LENGTH_SHORT).show()
    }
}
