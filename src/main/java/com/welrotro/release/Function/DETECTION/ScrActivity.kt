/*
 * Turns the whole screen into one solid colour for checking the display. It starts at white, and
 * each tap moves on to the next of six colours, wrapping from grey back to red. A label names the
 * current colour, and the label's own colour is picked from the fill's luminance so it stays
 * readable. System bars and the action bar are hidden each time the window gains focus. Brightness
 * is forced to maximum while the activity is resumed and handed back to the system on pause.
 */
package com.welrotro.release.Function.DETECTION

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.welrotro.release.R

class ScrActivity : AppCompatActivity() {

    private lateinit var rootView: View
    private lateinit var colorText: TextView
    /**
     * colors and colorNames are indexed together, so they must keep the same length and order.
     */
    private val colors = listOf(Color.RED, Color.YELLOW, Color.BLUE, Color.WHITE, Color.BLACK, Color.GRAY)
    private val colorNames = listOf("红色", "黄色", "蓝色", "白色", "黑色", "灰色")
    /**
     * Index 3 is white, the first colour shown.
     */
    private var colorIndex = 3

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scr)

        rootView = findViewById(R.id.fullscreen_view)
        colorText = findViewById(R.id.color_text)

        // Must run after both lateinit views are assigned, because updateColor touches both.
        updateColor()

        rootView.setOnClickListener {
            // The modulo wraps the index, so grey at index 5 becomes 6 % 6 = 0, which is red.
            colorIndex = (colorIndex + 1) % colors.size
            updateColor()
        }

        // 绑定关闭按钮点击事件
        findViewById<ImageView>(R.id.iv_close).setOnClickListener {
            finish()
        }
    }

    private fun updateColor() {
        val color = colors[colorIndex]
        rootView.setBackgroundColor(color)
        colorText.text = colorNames[colorIndex]

        val textColor = if (isColorDark(color)) Color.WHITE else Color.BLACK
        colorText.setTextColor(textColor)
    }

    private fun isColorDark(color: Int): Boolean {
        // Uses weighted luma: yellow gives darkness 1 − 226.1/255 ≈ 0.11, so black text; blue
        // gives about 0.89, so white text; grey (136, 136, 136) gives about 0.47, so black text.
        val darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255
        return darkness >= 0.5
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The hide call is repeated on every focus gain, because the bars can come back while the
        // window is out of focus, for example after a dialog or another app.
        if (hasFocus) {
            hideSystemUI()
        }
    }

    private fun hideSystemUI() {
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN)
        // 隐藏 ActionBar
        actionBar?.hide()
        // Both the framework and the AppCompat action bars are tried, and whichever is absent is
        // skipped by the safe call.
        supportActionBar?.hide()
    }

    override fun onResume() {
        super.onResume()
        val layoutParams = window.attributes
        layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL
        window.attributes = layoutParams
    }

    override fun onPause() {
        super.onPause()
        val layoutParams = window.attributes
        // BRIGHTNESS_OVERRIDE_NONE returns control to the user's brightness setting while the
        // activity is not in the foreground.
        layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
        window.attributes = layoutParams
    }
}
