/*
 * Robolectric tests for two full-screen activities. ScrActivity should start white at full
 * brightness, change colour on each tap with readable text, return the brightness to the system on
 * pause, and close from its button. RulerappActivity should keep the screen on at full brightness,
 * draw centimetre labels and millimetre ticks derived from the display's dpi, and lock or unlock
 * rotation on a tap. Recorder captures the ruler's draw calls as numbers so they can be checked
 * without inspecting pixels.
 */
package com.welrotro.release.Function.DETECTION

import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import com.welrotro.release.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class DetectionTest {

    @Test
    fun screenTestCyclesColoursWithReadableNamesAtFullBrightness() {
        // setup() runs create, start and resume, so the brightness set by the activity is already
        // applied when it is checked.
        val controller = Robolectric.buildActivity(ScrActivity::class.java).setup()
        val page = controller.get()
        val screen = page.findViewById<View>(R.id.fullscreen_view)
        val name = page.findViewById<TextView>(R.id.color_text)
        // A delta of zero, because the exact window constant is expected rather than an
        // approximate brightness.
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL, page.window.attributes.screenBrightness, 0f)

        // White first, then each tap the next colour, wrapping round to white; dark colours get white text.
        val expected = listOf(
            Triple("白色", Color.WHITE, Color.BLACK), Triple("黑色", Color.BLACK, Color.WHITE),
            Triple("灰色", Color.GRAY, Color.BLACK), Triple("红色", Color.RED, Color.WHITE),
            Triple("黄色", Color.YELLOW, Color.BLACK), Triple("蓝色", Color.BLUE, Color.WHITE),
            Triple("白色", Color.WHITE, Color.BLACK))
        // Entry 0 checks the state before any tap, and each later entry follows one tap, so the
        // final white entry proves that six taps wrap round.
        expected.forEachIndexed { i, (text, background, ink) ->
            if (i > 0) screen.performClick()
            assertEquals(text, name.text.toString())
            assertEquals(background, (screen.background as ColorDrawable).color)
            // The colour name is the failure message, so a wrong text colour names the step that
            // failed.
            assertEquals(text, ink, name.currentTextColor)
        }

        // Pausing alone must give brightness control back to the system.
        controller.pause()
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, page.window.attributes.screenBrightness, 0f)
        page.findViewById<View>(R.id.iv_close).performClick()
        assertTrue(page.isFinishing)
    }

    /** Records the ruler's lines and labels. */
    private class Recorder(bitmap: Bitmap) : Canvas(bitmap) {
        /**
         * The overrides record instead of drawing. Labels keep the text and its x and y; lines
         * keep start and end coordinates. Only these two overloads are captured.
         */
        val labels = mutableListOf<Triple<String, Float, Float>>()
        val lines = mutableListOf<FloatArray>()
        override fun drawLine(startX: Float, startY: Float, stopX: Float, stopY: Float, paint: Paint) {
            lines += floatArrayOf(startX, startY, stopX, stopY)
        }
        override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
            labels += Triple(text, x, y)
        }
    }

    /**
     * At xhdpi the density is 2, so 360 × 640 dp gives the 720 × 1280 px used below.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    fun rulerDrawsCentimetresFromTheDpiAndItsTapLocksTheRotation() {
        val page = Robolectric.buildActivity(RulerappActivity::class.java).setup().get()
        val root = page.findViewById<ViewGroup>(R.id.rootLayout)
        val ruler = root.getChildAt(0)
        val hint = page.findViewById<TextView>(R.id.hint_text_view)
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL, page.window.attributes.screenBrightness, 0f)
        assertTrue(page.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)

        // Measuring and laying out explicitly gives the ruler a known canvas size, whatever layout
        // setup() already ran.
        val width = 720
        val height = 1280
        ruler.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        ruler.layout(0, 0, width, height)
        val canvas = Recorder(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888))
        ruler.draw(canvas)
        val metrics = DisplayMetrics().also { page.windowManager.defaultDisplay.getMetrics(it) }
        // Pixels per centimetre are the mean of the two dpi values divided by 2.54. If both were
        // 320, a centimetre would be about 125.98 px and the 720 px width would carry labels 0 to
        // 5.
        val cm = (metrics.xdpi + metrics.ydpi) / 2 / 2.54f
        // Top edge: a label per centimetre along the width, at whole centimetres; left edge likewise.
        val top = canvas.labels.filter { it.third == 80f }
        assertEquals((0..(width / cm).toInt()).map { "$it" }, top.map { it.first })
        // Each label must sit within half a pixel of its centimetre position.
        top.forEach { (text, x, _) -> assertEquals(text.toFloat() * cm, x, 0.5f) }
        val left = canvas.labels.filter { it.second == 80f && it.third != 80f }
        assertEquals((height / cm).toInt() + 1, left.size)
        // Ten ticks per centimetre on each edge, the centimetre ones twice as long.
        val topTicks = canvas.lines.filter { it[0] == it[2] }
        assertEquals(((width / (cm / 10)).toInt() + 1).toFloat(), topTicks.size.toFloat(), 1f)
        // The end y is the tick length: 40 at each centimetre and 20 between them, so index 10 is
        // the next centimetre.
        assertEquals(listOf(40f, 20f, 20f), topTicks.take(3).map { it[3] })
        assertEquals(40f, topTicks[10][3], 0f)

        // The first tap locks rotation to the current orientation, portrait here, and the second
        // releases it to UNSPECIFIED.
        ruler.performClick()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, page.requestedOrientation)
        assertEquals("屏幕已锁定，点击解锁", hint.text.toString())
        ruler.performClick()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, page.requestedOrientation)
        assertEquals("点击屏幕锁定/解锁旋转", hint.text.toString())

        page.findViewById<View>(R.id.iv_close).performClick()
        assertTrue(page.isFinishing)
    }

    @Test
    @Config(qualifiers = "land")
    fun rulerLockedInLandscapeKeepsLandscape() {
        // Under the land qualifier, the same tap must lock to landscape rather than portrait.
        val page = Robolectric.buildActivity(RulerappActivity::class.java).setup().get()
        page.findViewById<ViewGroup>(R.id.rootLayout).getChildAt(0).performClick()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, page.requestedOrientation)
    }
}
