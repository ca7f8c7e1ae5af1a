/*
 * Shows a full-screen ruler. The activity forces fullscreen, keeps the screen on at maximum
 * brightness, and inserts a custom view beneath the layout's other children. That view draws
 * centimetre and millimetre ticks along the top and left edges. It converts physical length to
 * pixels once, when it is built, from the display's reported densities. Tapping the ruler switches
 * between pinning the current orientation and letting the screen rotate freely, and updates the
 * hint text to match; the close button finishes the activity.
 */
package com.welrotro.release.Function.DETECTION

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.welrotro.release.R

/**
 * Deprecation warnings are suppressed for the whole class because the fullscreen window flag and
 * defaultDisplay.getMetrics used below are deprecated APIs.
 */
@Suppress("DEPRECATION")
class RulerappActivity : AppCompatActivity() {

    /**
     * Starts false, so the first tap pins the orientation and the second releases it.
     */
    private var isRotationLocked = false

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rulerapp)

        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // The attributes object is read, changed and assigned back, because editing the returned
        // object alone does not reach the window until it is set again.
        val layoutParams = window.attributes
        layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL
        window.attributes = layoutParams

        val rootLayout = findViewById<FrameLayout>(R.id.rootLayout)
        val unitTextView = findViewById<TextView>(R.id.unit_text_view)
        val hintTextView = findViewById<TextView>(R.id.hint_text_view)
        val rulerView = InternalRulerView(this)

        // Index 0 makes the ruler the first child of the FrameLayout, so it is drawn underneath
        // the unit text, the hint and the close button.
        rootLayout.addView(rulerView, 0, FrameLayout.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT
        ).apply { gravity = Gravity.FILL })

        rulerView.setOnClickListener {
            if (isRotationLocked) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                hintTextView.text = "点击屏幕锁定/解锁旋转"
            } else {
                // Only the plain portrait and landscape constants are used, so any non-portrait
                // configuration is pinned as SCREEN_ORIENTATION_LANDSCAPE.
                requestedOrientation = if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                } else {
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                }
                hintTextView.text = "屏幕已锁定，点击解锁"
            }
            // The flag flips after the branch, so the branch above always acts on the state from
            // before the tap.
            isRotationLocked = !isRotationLocked
        }

        // 关闭按钮
        val closeButton = findViewById<ImageView>(R.id.iv_close)
        // The safe call means a layout without iv_close leaves the activity with no close handler
        // instead of crashing.
        closeButton?.setOnClickListener {
            finish()
        }
    }

    private fun dpToPx(dp: Int): Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources.displayMetrics).toInt()
    }

    /**
     * Paints a black background with red ticks, where every tenth tick marks a whole centimetre
     * and is longer and numbered.
     */
    private class InternalRulerView(context: Context) : View(context) {
        private val rulerPaint = Paint().apply {
            color = Color.RED
            strokeWidth = 2F
            isAntiAlias = true
        }

        private val textPaint = Paint().apply {
            color = Color.RED
            textSize = 30f
            isAntiAlias = true
            textAlign = Paint.Align.CENTER
        }

        /**
         * The x and y densities are averaged into one value, so both axes share one scale; for
         * example, 400 and 420 dpi give 410 / 2.54 ≈ 161.4 px per cm, or about 16.1 px per
         * millimetre step.
         */
        private val pixelsPerCm: Float

        init {
            val displayMetrics = DisplayMetrics()
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            windowManager.defaultDisplay.getMetrics(displayMetrics)
            val dpiX = displayMetrics.xdpi
            val dpiY = displayMetrics.ydpi
            val dpi = (dpiX + dpiY) / 2 
            pixelsPerCm = dpi / 2.54f
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)

            canvas.drawColor(Color.BLACK)

            val heightPx = height.toFloat()
            val widthPx = width.toFloat()

            // 绘制水平刻度
            var x = 0F
            var i = 0
            // i counts millimetres from the left edge: i = 25 draws a 20 px tick at 2.5 cm, and i
            // = 30 draws a 40 px tick labelled 3, centred at x with its baseline at y = 80.
            while (x < widthPx) {
                if (i % 10 != 0) {
                    canvas.drawLine(x, 0F, x, 20F, rulerPaint)
                }
                if (i % 10 == 0) {
                    canvas.drawLine(x, 0F, x, 40F, rulerPaint)
                    canvas.drawText("${i / 10}", x, 80F, textPaint)
                }
                x += pixelsPerCm / 10f
                i++
            }

            // 绘制垂直刻度
            var y = 0F
            var j = 0
            // The vertical scale also starts at 0 in the top-left corner, so its first tick
            // overlaps the first horizontal one.
            while (y < heightPx) {
                if (j % 10 != 0) {
                    canvas.drawLine(0F, y, 20F, y, rulerPaint)
                }
                if (j % 10 == 0) {
                    canvas.drawLine(0F, y, 40F, y, rulerPaint)
                    // With textSize 30, the baseline sits 10 px below the tick, so the centred
                    // digit at x = 80 lines up roughly with its mark.
                    canvas.drawText("${j / 10}", 80F, y + textPaint.textSize / 3, textPaint)
                }
                y += pixelsPerCm / 10f
                j++
            }
        }
    }
}
