// Stand-in for ML Kit barcode scanning (com.google.mlkit.vision.barcode: BarcodeScanning, BarcodeScanner,
// BarcodeScannerOptions), whose on-device engine can't run here. Only the members the app calls, and only
// QR codes: ZXing core decodes every QR code in the image and reports its text and bounds.
package com.google.mlkit.vision.barcode

import android.graphics.BitmapFactory
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.qrcode.QRCodeMultiReader
import com.google.zxing.qrcode.detector.FinderPattern

class BarcodeScannerOptions private constructor(internal val formats: Int) {
    class Builder {
        private var formats = Barcode.FORMAT_QR_CODE

        fun setBarcodeFormats(format: Int, vararg moreFormats: Int): Builder {
            formats = moreFormats.fold(format) { all, f -> all or f }
            return this
        }

        fun build() = BarcodeScannerOptions(formats)
    }
}

object BarcodeScanning {
    @JvmStatic
    fun getClient(options: BarcodeScannerOptions): BarcodeScanner = BarcodeScanner(options)
}

class BarcodeScanner internal constructor(private val options: BarcodeScannerOptions) : java.io.Closeable {

    /** Scans now; the finished task's listeners run on the main thread. */
    fun process(image: InputImage): Task<List<Barcode>> = try {
        // Scans on the calling thread before returning, whereas ML Kit detects in the background.
        Tasks.forResult(scan(image))
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    override fun close() {}

    private fun scan(image: InputImage): List<Barcode> {
        // Only QR codes are decoded; other formats give an empty list here, unlike ML Kit.
        if (options.formats and Barcode.FORMAT_QR_CODE == 0) return emptyList()
        val bitmap = BitmapFactory.decodeByteArray(image.bytes, 0, image.bytes.size) ?: return emptyList()
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))
        val results = try {
            QRCodeMultiReader().decodeMultiple(source, mapOf(DecodeHintType.TRY_HARDER to true))
        } catch (e: NotFoundException) {
            return emptyList()
        }
        return results.map { result ->
            val points = result.resultPoints.filterNotNull()
            // The finder patterns' centres lie 3.5 modules inside the code's edges.
            val margin = 3.5f * (points.filterIsInstance<FinderPattern>().map { it.estimatedModuleSize }.maxOrNull() ?: 0f)
            val box = if (points.isEmpty()) null else Rect(
                (points.minOf { it.x } - margin).toInt(), (points.minOf { it.y } - margin).toInt(),
                (points.maxOf { it.x } + margin).toInt(), (points.maxOf { it.y } + margin).toInt()
            )
            Barcode(result.text, box)
        }
    }
}
