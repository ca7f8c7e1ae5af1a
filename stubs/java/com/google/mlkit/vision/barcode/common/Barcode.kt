// Stand-in for ML Kit's com.google.mlkit.vision.barcode.common.Barcode (only the members the app calls):
// a code found by the ZXing-based BarcodeScanner stand-in.
package com.google.mlkit.vision.barcode.common

import android.graphics.Rect

class Barcode internal constructor(val rawValue: String?, val boundingBox: Rect?) {
    companion object {
        const val FORMAT_QR_CODE = 256
    }
}
