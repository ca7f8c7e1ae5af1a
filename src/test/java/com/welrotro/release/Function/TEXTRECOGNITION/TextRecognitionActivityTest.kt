/*
 * Robolectric tests for TextRecognitionActivity that feed it images from the test resources
 * through a shadow content resolver and a faked gallery result. They then inspect what the
 * activity produces: DialogFragment sheets tagged "text" or "url", QrCodeFrameView frames in the
 * overlay, the result line and toasts. Other tests check that the chosen target language survives
 * a restart and how the camera and flashlight buttons respond when no camera is found. Text
 * content is checked by rule rather than letter by letter, because recognition output can vary.
 */
package com.welrotro.release.Function.TEXTRECOGNITION

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.welrotro.release.R
import com.welrotro.release.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Images under src/test/resources/textrec are read by the ML Kit stand-in (tesseract-ocr, ZXing). */
@RunWith(RobolectricTestRunner::class)
class TextRecognitionActivityTest {

    /**
     * visible() attaches the window, so overlay views get real sizes and touch dispatch reaches
     * them.
     */
    private fun launch() = Robolectric.buildActivity(TextRecognitionActivity::class.java).setup().visible()

    /** Picks a test image the way the gallery does: the GET_CONTENT request answered with its Uri. */
    private fun pick(activity: TextRecognitionActivity, name: String) {
        // registerInputStreamSupplier makes the resolver open the named test resource whenever
        // this Uri is read.
        val uri = Uri.parse("content://media/external/images/media/$name")
        shadowOf(activity.contentResolver).registerInputStreamSupplier(uri) { javaClass.getResourceAsStream("/textrec/$name") }
        activity.findViewById<View>(R.id.iv_add_photo).performClick()
        // The add-photo tap must issue a GET_CONTENT request, which is then answered with
        // RESULT_OK and the Uri, as a gallery pick would be.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        // Recognition runs asynchronously, so the wait lasts until the result line stops showing
        // its in-progress text.
        waitFor("recognition of $name") { activity.findViewById<TextView>(R.id.tvResult).text != "正在识别…" }
    }

    /**
     * Returns null while no sheet with that tag is shown, including after one is dismissed.
     */
    private fun sheet(activity: TextRecognitionActivity, tag: String) =
        activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment?

    private fun sheetText(activity: TextRecognitionActivity, tag: String, id: Int) =
        sheet(activity, tag)!!.dialog!!.findViewById<TextView>(id)

    @Test
    fun pickedImageShowsEnglishAndChineseTextAndCopiesIt() {
        val activity = launch().get()
        pick(activity, "text.png")
        val content = sheetText(activity, "text", R.id.tv_content).text.toString()
        // Both recognisers read the English line; only the Chinese one reads the Chinese line, whose
        // Latin misreadings at the same place are dropped, and Chinese characters join without spaces.
        // (Checked by rule, not letter by letter: tesseract's output may differ between machines.)
        val lines = content.lines()
        // The English line must contain a space between words, while the Chinese line must contain
        // no spaces and no Latin letters.
        assertEquals(2, lines.size)
        assertTrue(lines[0], lines[0].contains("Robolectric") && lines[0].contains(' '))
        assertTrue(lines[1], lines[1].contains("世界") && lines[1].none { it == ' ' || it in 'A'..'Z' || it in 'a'..'z' })
        // Plain text opens only the text sheet, never the address sheet.
        assertNull(sheet(activity, "url"))

        // Copying closes the sheet and puts the whole recognised text on the clipboard.
        sheetText(activity, "text", R.id.tv_copy).performClick()
        waitFor("sheet closed") { sheet(activity, "text") == null }
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(content, clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun webAddressIsOfferedInTheAddressSheet() {
        val activity = launch().get()
        pick(activity, "url.png")
        // The address found in the text, given a scheme ("www.example.com/docs" as printed).
        val url = sheetText(activity, "url", R.id.tv_content).text.toString()
        // The address is offered with a scheme prefixed, and the plain text sheet stays closed.
        assertTrue(url, url.startsWith("http://www.") && url.contains("example.com"))
        assertNull(sheet(activity, "text"))

        sheetText(activity, "url", R.id.tv_open).performClick()
        // The intent started from the sheet's open button is read from the application's shadow.
        val opened = shadowOf(activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(Uri.parse(url), opened.data)
    }

    @Test
    fun qrCodeGetsAFrameWhoseTapShowsItsContent() {
        val activity = launch().get()
        pick(activity, "qr.png")
        // The code's modules are not read as text: no sheet opens by itself.
        assertNull(sheet(activity, "text"))
        val overlay = activity.findViewById<FrameLayout>(R.id.textOverlay)
        val frames = (0 until overlay.childCount).map { overlay.getChildAt(it) }.filterIsInstance<QrCodeFrameView>()
        // Exactly one frame is added, one for each detected code.
        assertEquals(1, frames.size)
        // The code fills the right part of the image (x 200..326 of 366), so its frame does too.
        val frame = frames[0]
        // The code starts at x 200 of 366, past the middle, and spans 126 of 366, about a third,
        // so its frame lies right of centre and is wider than a quarter of the overlay.
        assertTrue(frame.left > overlay.width / 2 && frame.width > overlay.width / 4)

        val now = SystemClock.uptimeMillis()
        // A single ACTION_DOWN at (5, 5), inside the frame's own coordinates, is enough to open
        // the sheet.
        frame.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        waitFor("QR content sheet") { sheet(activity, "text")?.dialog != null }
        // The decoded QR content is shown in the text sheet.
        assertEquals("WELROTRO-QR-42", sheetText(activity, "text", R.id.tv_content).text.toString())
    }

    @Test
    fun imageWithoutTextSaysSo() {
        val activity = launch().get()
        pick(activity, "blank.png")
        // The same message appears both in the result line and as a toast, and no sheet opens.
        assertEquals("未识别到文字", activity.findViewById<TextView>(R.id.tvResult).text.toString())
        assertEquals("未识别到文字", ShadowToast.getTextOfLatestToast())
        assertNull(sheet(activity, "text"))
        assertNull(sheet(activity, "url"))
    }

    @Test
    fun chosenTargetLanguageIsKeptAfterRestart() {
        // The controller is kept so that this instance can be fully destroyed before the second
        // launch.
        val first = launch()
        val spinner = first.get().findViewById<Spinner>(R.id.spinnerTargetLanguage)
        assertEquals("中文", spinner.selectedItem)
        // Setting index 2 posts the spinner's selection callback; idling the main looper runs it,
        // which maps the choice to "ja".
        spinner.setSelection(2)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("ja", first.get().targetLanguage)
        // The first instance is destroyed, so the second can only get "ja" from storage that
        // outlives the activity.
        first.pause().stop().destroy()

        val second = launch().get()
        assertEquals("日语", second.findViewById<Spinner>(R.id.spinnerTargetLanguage).selectedItem)
        assertEquals("ja", second.selectedTargetLanguage)
    }

    @Test
    fun withoutACameraItSaysSoAndTheShutterToo() {
        // With the permission granted, the activity goes on to look for a camera, and none exists
        // under Robolectric.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val activity = launch().get()
        val tvResult = activity.findViewById<TextView>(R.id.tvResult)
        waitFor("camera lookup") { tvResult.text.startsWith("未找到摄像头") }

        // Clearing earlier toasts ensures that each assertion below reads the toast from the tap
        // just made.
        ShadowToast.reset()
        activity.findViewById<View>(R.id.iv_take_photo).performClick()
        assertEquals("未找到摄像头，可从相册选择图片", ShadowToast.getTextOfLatestToast())
        activity.findViewById<View>(R.id.iv_flashlight_c).performClick()
        assertEquals("未找到可用的闪光灯", ShadowToast.getTextOfLatestToast())
    }
}
