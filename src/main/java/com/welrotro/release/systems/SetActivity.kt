/*
 * Shows the settings screen, which only applies the same edge-to-edge setup as the payment screen:
 * it draws behind the system bars, uses dark status-bar icons, and pads rootLayout by the
 * system-bar insets. The back button closes it.
 */
package com.welrotro.release.systems

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.welrotro.release.R

class SetActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_set)

        // Enable edge-to-edge
        WindowCompat.setDecorFitsSystemWindows(window, false)

        // Set status bar appearance (dark icons on light background)
        val rootLayout = findViewById<View>(R.id.rootLayout)
        WindowCompat.getInsetsController(window, rootLayout).isAppearanceLightStatusBars = true

        // Apply padding for system bars
        ViewCompat.setOnApplyWindowInsetsListener(rootLayout) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Padding on all four sides keeps the content clear of both the status bar and the
            // navigation bar.
            v.setPadding(
                systemBars.left,
                systemBars.top,
                systemBars.right,
                systemBars.bottom
            )
            insets
        }

        // Back button
        findViewById<View>(R.id.iv_back).setOnClickListener {
            // finish() returns to whichever activity started this one.
            finish()
        }
    }
}
