/*
 * Recognizes text and QR codes in an image, either captured by the back camera through CameraX or
 * picked from the gallery. Each image goes through the Latin recognizer, then the Chinese
 * recognizer, then the QR scanner, and nothing is shown until all three return. Words from both
 * recognizers are pooled, and words lying on a QR code are dropped. Words that both recognizers
 * found at the same spot are reduced to one, and the rest are grouped into lines, then paragraphs,
 * and overlapping paragraphs are thinned. QR codes get tappable frames over the displayed image,
 * and the text opens a bottom sheet.
 */
package com.welrotro.release.Function.TEXTRECOGNITION

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.util.Patterns
import android.view.View
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.core.TorchState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import com.welrotro.release.R
import java.io.File
import java.io.IOException

/**
 * 文字识别：相机拍照或相册选图，用 ML Kit 的拉丁文和中文两个识别器识别文字并合并结果，
 * 同时识别图中的二维码。
 */
class TextRecognitionActivity : AppCompatActivity() {

    /** 一个识别器识别出的一个词 */
    class TextElement(
        val text: String,
        val boundingBox: Rect?,
        val recognizerType: Int,
        val confidence: Float,
        val hasUniqueCharacters: Boolean
    )

    /** 合并后的一段文字 */
    class MergedTextBlock(val text: String, val boundingBox: Rect, val confidence: Float)

    /**
     * Found in onCreate. textOverlay holds the displayed image and the QR frames, and the
     * torch-state observer shows one flashlight icon while hiding the other.
     */
    private lateinit var previewView: PreviewView
    private lateinit var textOverlay: FrameLayout
    private lateinit var tvResult: TextView
    private lateinit var ivFlashlightClosed: ImageView
    private lateinit var ivFlashlightOpen: ImageView

    /**
     * The three clients are created with the activity and reused for every image. They are closed
     * in onDestroy, so no recognition may start after that.
     */
    private val latinRecognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
    private val chineseRecognizer = TextRecognition.getClient(ChineseTextRecognizerOptions.Builder().build())
    /**
     * Only QR codes are requested, so other barcode formats are never reported.
     */
    private val barcodeScanner = BarcodeScanning.getClient(
        BarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_QR_CODE).build()
    )

    /**
     * Both stay null until startCamera binds the camera. Until then, takePhoto and setTorch show a
     * message instead of acting.
     */
    private var camera: Camera? = null
    private var imageCapture: ImageCapture? = null
    /**
     * Holds the barcodes of the last recognized image. A QR frame's index is a position in this
     * list, and showResult reads it to choose the message for an image with no text.
     */
    private var qrCodes: List<Barcode> = emptyList()

    // 目标语言：界面选中的与当前使用的，保存在设置里
    internal var selectedTargetLanguage = DEFAULT_TARGET_LANGUAGE
    /**
     * Both fields are set to the stored value on load, and saveRecognizerSettings writes
     * targetLanguage.
     */
    internal var targetLanguage = DEFAULT_TARGET_LANGUAGE

    /**
     * Registered as a field initializer because the Activity Result API needs registration before
     * the activity starts. A cancelled pick yields a null uri and is ignored.
     */
    private val pickImage = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { handleSelectedImage(it) }
    }

    /**
     * A denial only shows a message; images can still be picked from the gallery.
     */
    private val requestCamera = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startCamera() else showMessage("需要相机权限才能拍照")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_textrecognition)
        setTitle(R.string.textrecognition_tittle)

        previewView = findViewById(R.id.previewView)
        textOverlay = findViewById(R.id.textOverlay)
        tvResult = findViewById(R.id.tvResult)
        ivFlashlightClosed = findViewById(R.id.iv_flashlight_c)
        ivFlashlightOpen = findViewById(R.id.iv_flashlight_o)

        // Settings load first because setupLanguageSelection reads selectedTargetLanguage to
        // preset the spinner.
        loadRecognizerSettings()
        setupLanguageSelection()

        findViewById<View>(R.id.iv_add_photo).setOnClickListener { pickImage.launch("image/*") }
        findViewById<View>(R.id.iv_take_photo).setOnClickListener { takePhoto() }
        ivFlashlightClosed.setOnClickListener { setTorch(true) }
        ivFlashlightOpen.setOnClickListener { setTorch(false) }

        // If the permission is already granted, the camera starts at once; otherwise the
        // requestCamera callback starts it after the user chooses.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera()
        } else {
            requestCamera.launch(Manifest.permission.CAMERA)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        latinRecognizer.close()
        chineseRecognizer.close()
        barcodeScanner.close()
    }

    private fun setupLanguageSelection() {
        val spinner = findViewById<Spinner>(R.id.spinnerTargetLanguage)
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, LANGUAGE_NAMES)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = adapter
        // indexOf returns -1 for a stored code missing from LANGUAGE_CODES. That is coerced to
        // position 0, the first entry "zh".
        spinner.setSelection(LANGUAGE_CODES.indexOf(selectedTargetLanguage).coerceAtLeast(0))
        // Spinner positions map to LANGUAGE_CODES by index, because the adapter shows
        // LANGUAGE_NAMES in the same order.
        spinner.onItemSelectedListener = TextRecognitionActivitySetupLanguageSelectionListener(LANGUAGE_CODES, this)
    }

    private fun loadRecognizerSettings() {
        val prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // getString can still return null for a stored null, so the default is applied a second
        // time.
        selectedTargetLanguage = prefs.getString(KEY_TARGET_LANGUAGE, DEFAULT_TARGET_LANGUAGE) ?: DEFAULT_TARGET_LANGUAGE
        targetLanguage = selectedTargetLanguage
    }

    internal fun saveRecognizerSettings() {
        // apply writes asynchronously and reports no failure.
        getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(KEY_TARGET_LANGUAGE, targetLanguage)
            .apply()
    }

    // ---------------- 相机 ----------------

    private fun startCamera() {
        // The provider arrives asynchronously. The listener runs on the main executor, where
        // binding to this activity's lifecycle happens.
        val providerFuture = ProcessCameraProvider.getInstance(this)
        providerFuture.addListener({
            try {
                val provider = providerFuture.get()
                // Without a back camera nothing is bound, so imageCapture stays null and only
                // gallery images can be recognized.
                if (!provider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA)) {
                    showMessage("未找到摄像头，可从相册选择图片")
                    return@addListener
                }
                val preview = Preview.Builder().build()
                preview.surfaceProvider = previewView.surfaceProvider
                // Latency mode favors capture speed over image quality.
                val capture = ImageCapture.Builder()
                    .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                    .build()
                // Unbinding first keeps a repeated startCamera call from binding use cases beside
                // the old ones.
                provider.unbindAll()
                val boundCamera = provider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview, capture)
                // camera and imageCapture are assigned only after a successful bind.
                camera = boundCamera
                imageCapture = capture
                // The observer is tied to this activity's lifecycle. The icons follow the torch's
                // reported state, and setTorch never changes them itself.
                boundCamera.cameraInfo.torchState.observe(this, TextRecognitionActivitySamObserver { state ->
                    val on = state == TorchState.ON
                    ivFlashlightOpen.visibility = if (on) View.VISIBLE else View.GONE
                    ivFlashlightClosed.visibility = if (on) View.GONE else View.VISIBLE
                })
            } catch (e: Exception) {
                // Any failure while getting the provider or binding is logged and reported the
                // same way as a missing camera.
                Log.e(TAG, "相机启动失败", e)
                showMessage("未找到摄像头，可从相册选择图片")
            }
        }, ContextCompat.getMainExecutor(this))
    }

    private fun takePhoto() {
        val capture = imageCapture
        if (capture == null) {
            showMessage("未找到摄像头，可从相册选择图片")
            return
        }
        // A timestamped name in the cache directory gives each capture its own file.
        val file = File(cacheDir, "textrecognition_${System.currentTimeMillis()}.jpg")
        val options = ImageCapture.OutputFileOptions.Builder(file).build()
        // The capture result callback runs on the main thread.
        capture.takePicture(options, ContextCompat.getMainExecutor(this), TextRecognitionActivityTakePictureCallback(file, this))
    }

    private fun setTorch(on: Boolean) {
        val boundCamera = camera
        // Devices without a flash unit get a message instead of an enableTorch call.
        if (boundCamera == null || !boundCamera.cameraInfo.hasFlashUnit()) {
            showMessage("未找到可用的闪光灯")
            return
        }
        boundCamera.cameraControl.enableTorch(on)
    }

    // ---------------- 识别 ----------------

    fun handleSelectedImage(uri: Uri) {
        // An unreadable uri stops here, before anything on screen changes.
        val image = try {
            InputImage.fromFilePath(this, uri)
        } catch (e: IOException) {
            Log.e(TAG, "图片读取失败", e)
            showMessage("图片读取失败")
            return
        }
        // showImage clears the overlay, so it must run before showQrCodes adds frames for this
        // image.
        showImage(uri)
        tvResult.text = "正在识别…"

        // The detectors run one after another on the same image. A failure of either text
        // recognizer ends the chain with an error message. A failed QR scan still shows the text,
        // with no barcodes.
        latinRecognizer.process(image).addOnSuccessListener { latinText ->
            chineseRecognizer.process(image).addOnSuccessListener { chineseText ->
                barcodeScanner.process(image)
                    .addOnSuccessListener { barcodes -> showRecognition(latinText, chineseText, barcodes, image) }
                    .addOnFailureListener { showRecognition(latinText, chineseText, emptyList(), image) }
            }.addOnFailureListener { recognitionFailed(it) }
        }.addOnFailureListener { recognitionFailed(it) }
    }

    private fun showRecognition(latinText: Text, chineseText: Text, barcodes: List<Barcode>, image: InputImage) {
        // 二维码的黑白格不是文字：落在二维码范围内的词不要
        val elements = (collectElements(latinText, RECOGNIZER_LATIN) + collectElements(chineseText, RECOGNIZER_CHINESE))
            .filter { element -> barcodes.none { overlaps(it.boundingBox, element.boundingBox) } }
        // Merging must come before line grouping; otherwise two copies of one word would land in
        // the same line and print twice.
        val blocks = deduplicateByPosition(groupElementsIntoBlocks(groupElementsByLine(mergeElements(elements))))
        // showQrCodes runs first because it updates qrCodes, which showResult consults when no
        // text is found.
        showQrCodes(barcodes, image)
        showResult(blocks.joinToString("\n") { it.text })
    }

    private fun recognitionFailed(e: Exception) {
        Log.e(TAG, "文字识别失败", e)
        showMessage("识别失败，请重试")
    }

    /** 图片显示在覆盖层里，二维码框画在它上面 */
    private fun showImage(uri: Uri) {
        // Removing all views also drops the previous image's QR frames.
        textOverlay.removeAllViews()
        val imageView = ImageView(this)
        imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        // If the stream cannot be opened, the bitmap is null and the image view stays empty.
        imageView.setImageBitmap(contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) })
        textOverlay.addView(imageView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    }

    private fun collectElements(text: Text, recognizerType: Int): List<TextElement> {
        // Words are flattened out of blocks and lines, dropping the recognizer's own grouping,
        // which is rebuilt later from boxes. hasUniqueCharacters is true when any character passes
        // isCjk.
        return text.textBlocks.flatMap { block ->
            block.lines.flatMap { line ->
                line.elements.map { element ->
                    TextElement(element.text, element.boundingBox, recognizerType, element.confidence,
                        element.text.any { isCjk(it) })
                }
            }
        }
    }

    /** 两个识别器在同一位置识别出的词只留一个：先取含汉字的，再取置信度高的，再按识别器顺序 */
    private fun mergeElements(elements: List<TextElement>): List<TextElement> {
        // Elements are walked in this comparator's order. Each one is kept unless an already kept
        // element from the other recognizer overlaps it, so whichever sorts first at a spot wins.
        // Overlapping words from the same recognizer are all kept.
        val order = MergeThenByComparator(MergeThenByDescendingComparator(MergeUniqueCharactersComparator()))
        val merged = mutableListOf<TextElement>()
        for (element in elements.sortedWith(order)) {
            if (merged.none { it.recognizerType != element.recognizerType && overlaps(it.boundingBox, element.boundingBox) }) {
                merged.add(element)
            }
        }
        return merged
    }

    /** 按上边缘排序，竖直方向中心落在同一行内的词归为一行 */
    private fun groupElementsByLine(elements: List<TextElement>): List<List<TextElement>> {
        val lines = mutableListOf<MutableList<TextElement>>()
        // Each element is compared only with the first element of the last line. Example: a line
        // starting with a box spanning y 100 to 140 takes a word spanning 110 to 150 (center 130),
        // but a word spanning 150 to 190 (center 170) starts a new line.
        for (element in elements.sortedWith(GroupElementsByLineComparator())) {
            // A missing box is treated as an empty rectangle at the origin, with center y 0.
            val box = element.boundingBox ?: Rect()
            val line = lines.lastOrNull()
            val lineBox = line?.first()?.boundingBox
            // The range includes both edges. If the line's first element has no box, every later
            // element starts a new line.
            if (line != null && lineBox != null && box.centerY() in lineBox.top..lineBox.bottom) {
                line.add(element)
            } else {
                lines.add(mutableListOf(element))
            }
        }
        return lines
    }

    /** 每行按左边缘排好拼成文字，上下相邻的行合成一段 */
    private fun groupElementsIntoBlocks(lines: List<List<TextElement>>): List<MergedTextBlock> {
        val blocks = mutableListOf<MergedTextBlock>()
        // text, box and confidences collect the current paragraph and are reset when a large gap
        // closes it.
        var text = StringBuilder()
        var box: Rect? = null
        var confidences = mutableListOf<Float>()
        for (line in lines) {
            val sorted = line.sortedWith(GroupElementsIntoBlocksComparator())
            // Each line from groupElementsByLine is created with one element, so first() always
            // finds one.
            val lineBox = Rect(sorted.first().boundingBox ?: Rect())
            val lineText = StringBuilder()
            for (element in sorted) {
                // Rect.union ignores an empty argument, and an empty receiver adopts the argument.
                // So a line whose first element has no box still takes the later boxes.
                element.boundingBox?.let { lineBox.union(it) }
                val previous = lineText.lastOrNull()
                // A space goes between words unless both the previous character and the next
                // word's first character pass isCjk. Example: "Hello","world" gives "Hello world";
                // "你好","世界" gives "你好世界"; "你好","ABC" gives "你好 ABC".
                if (previous != null && !(isCjk(previous) && isCjk(element.text.first()))) lineText.append(' ')
                lineText.append(element.text)
            }
            val current = box
            // A gap larger than this line's own height ends the paragraph. Example: paragraph
            // bottom 200, line top 260, height 40 gives a gap of 60 > 40, so a new paragraph
            // starts; a top of 230 gives a gap of 30 and stays in the same paragraph.
            if (current != null && lineBox.top - current.bottom > lineBox.height()) {
                blocks.add(MergedTextBlock(text.toString(), current, confidences.average().toFloat()))
                text = StringBuilder()
                confidences = mutableListOf()
                box = null
            }
            if (text.isNotEmpty()) text.append('\n')
            text.append(lineText)
            // A paragraph's confidence is the plain mean over all its words, with no weighting by
            // line.
            confidences.addAll(sorted.map { it.confidence })
            // The first line's box object becomes the paragraph box and is grown in place by later
            // lines.
            box = box?.apply { union(lineBox) } ?: lineBox
        }
        // The last paragraph is flushed after the loop. Empty input leaves box null and returns an
        // empty list.
        box?.let { blocks.add(MergedTextBlock(text.toString(), it, confidences.average().toFloat())) }
        return blocks
    }

    /** 位置重叠的段落只留置信度最高的，保持原来的上下顺序 */
    private fun deduplicateByPosition(blocks: List<MergedTextBlock>): List<MergedTextBlock> {
        val kept = mutableListOf<MergedTextBlock>()
        // Blocks are visited in the comparator's order, and a block overlapping one already kept
        // is dropped, so that order decides which survives.
        for (block in blocks.sortedWith(DeduplicateByPositionComparator())) {
            if (kept.none { overlaps(it.boundingBox, block.boundingBox) }) kept.add(block)
        }
        // MergedTextBlock is not a data class, so in compares references. Filtering the input
        // keeps the top-to-bottom order from grouping.
        return blocks.filter { it in kept }
    }

    private fun overlaps(a: Rect?, b: Rect?): Boolean {
        // Missing boxes never overlap.
        if (a == null || b == null) return false
        val overlap = Rect()
        // setIntersect fails for disjoint boxes and for boxes that only touch at an edge.
        if (!overlap.setIntersect(a, b)) return false
        val area = overlap.width() * overlap.height()
        // Two boxes overlap when the shared area is more than half of the smaller box. Example:
        // 10-tall boxes spanning x 0..10 and 4..14 share 60 of 100, and 120 > 100 counts as
        // overlap. Spanning 0..10 and 5..15 they share 50, and 100 > 100 does not.
        return area * 2 > minOf(a.width() * a.height(), b.width() * b.height())
    }

    /** 汉字和中文标点：只有中文识别器认得，词与词之间不加空格 */
    private fun isCjk(c: Char) = Character.UnicodeScript.of(c.code) == Character.UnicodeScript.HAN ||
        Character.UnicodeBlock.of(c) == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION ||
        Character.UnicodeBlock.of(c) == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS

    private fun showResult(text: String) {
        if (text.isBlank()) {
            // When there is no text but a QR code exists, only a hint is shown; the codes'
            // contents are reached by tapping their frames.
            if (qrCodes.isEmpty()) showMessage("未识别到文字") else tvResult.text = "识别到二维码，点击方框查看内容"
            return
        }
        tvResult.text = text
        val matcher = Patterns.WEB_URL.matcher(text)
        if (matcher.find()) {
            val url = matcher.group().let { if (it.contains("://")) it else "http://$it" }
            // The URL dialog copies only the address, while the text dialog copies the whole
            // recognized text.
            UrlBottomSheetDialog.newInstance(url) { copyToClipboard(url) }.show(supportFragmentManager, "url")
        } else {
            TextBottomSheetDialog.newInstance(text) { copyToClipboard(text) }.show(supportFragmentManager, "text")
        }
    }

    /** 二维码框按图片在覆盖层里的缩放（居中适应）放到对应位置 */
    private fun showQrCodes(barcodes: List<Barcode>, image: InputImage) {
        qrCodes = barcodes
        // Fit-center placement: the image is scaled by the smaller ratio and centered. Example: a
        // 1080x1920 overlay and a 2000x1000 image give scale 0.54, a 1080x540 picture, offsetX 0
        // and offsetY 690. A code at left 100, top 200 gets margins 54 and 798.
        val scale = minOf(textOverlay.width.toFloat() / image.width, textOverlay.height.toFloat() / image.height)
        val offsetX = (textOverlay.width - image.width * scale) / 2
        val offsetY = (textOverlay.height - image.height * scale) / 2
        // Codes without a box get no frame, but indexes still follow the barcodes list, so a
        // frame's index matches its entry in qrCodes.
        barcodes.forEachIndexed { index, barcode ->
            val box = barcode.boundingBox ?: return@forEachIndexed
            val frame = QrCodeFrameView(this)
            // The frame rectangle fills the whole frame view; the view's size and margins place it
            // over the code.
            frame.setFrameRect(0, 0, (box.width() * scale).toInt(), (box.height() * scale).toInt())
            frame.setQrCodeIndex(index)
            frame.setOnQrCodeClickListener { showQrCodeContent(it) }
            val params = FrameLayout.LayoutParams((box.width() * scale).toInt(), (box.height() * scale).toInt())
            params.leftMargin = (offsetX + box.left * scale).toInt()
            params.topMargin = (offsetY + box.top * scale).toInt()
            textOverlay.addView(frame, params)
        }
    }

    private fun showQrCodeContent(index: Int) {
        // An index past the current list, or a code with no raw value, does nothing.
        val content = qrCodes.getOrNull(index)?.rawValue ?: return
        // Here the whole content must be a web address, unlike the search inside text in
        // showResult, and no scheme is added.
        if (Patterns.WEB_URL.matcher(content).matches()) {
            UrlBottomSheetDialog.newInstance(content) { copyToClipboard(content) }.show(supportFragmentManager, "url")
        } else {
            TextBottomSheetDialog.newInstance(content) { copyToClipboard(content) }.show(supportFragmentManager, "text")
        }
    }

    private fun copyToClipboard(text: String) {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("识别结果", text))
        Toast.makeText(this, "已复制到剪贴板", Toast.LENGTH_SHORT).show()
    }

    private fun showMessage(message: String) {
        // Messages go both to the result view and to a toast.
        tvResult.text = message
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    companion object {
        private const val TAG = "TextRecognition"
        private const val PREFS_NAME = "text_recognition_settings"
        private const val KEY_TARGET_LANGUAGE = "target_language"
        private const val DEFAULT_TARGET_LANGUAGE = "zh"
        /**
         * These tags are stored in TextElement.recognizerType, and mergeElements compares them to
         * tell the two recognizers apart.
         */
        private const val RECOGNIZER_LATIN = 0
        private const val RECOGNIZER_CHINESE = 1
        /**
         * LANGUAGE_CODES and LANGUAGE_NAMES are parallel lists: the name at a spinner position
         * belongs to the code at the same index.
         */
        private val LANGUAGE_CODES = listOf("zh", "en", "ja", "ko", "fr", "de", "es", "ru")
        private val LANGUAGE_NAMES = listOf("中文", "英语", "日语", "韩语", "法语", "德语", "西班牙语", "俄语")
    }
}
