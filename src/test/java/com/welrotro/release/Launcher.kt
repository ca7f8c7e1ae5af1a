package com.welrotro.release

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: Robolectric is the Android host here. Starts the stand-ins of stubs/,
 * launches MainActivity as a phone would, and for the home tab and then the community tab leaves a
 * PNG of the screen in target/ and prints the texts on it. Not a test (surefire's names leave it out).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class Launcher {

    @Test
    fun start() {
        StandIns.server()
        StandIns.ensure("stubs/ipsw/server.py", 8001)
        StandIns.ensure("stubs/whiteboard/server.py", 8080)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        show(activity.window.decorView, "home")
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.nav_community
        show(activity.window.decorView, "community")
    }

    /**
     * Robolectric's main looper runs queued work only when idled. The sleeps give answers from
     * network threads time to arrive: 30 × 100 ms, about 3 s per screen.
     */
    private fun show(root: View, name: String) {
        repeat(30) { // lets the stand-ins' answers arrive and be shown
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
        // The decor view fills the window the qualifiers give, 411×891 dp at xxhdpi (×3), so
        // 1233×2673 px. createBitmap throws on a zero width or height.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screen-$name.png").apply { parentFile.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== $name: $file")
        texts(root).forEach { println("  $it") }
    }

    /**
     * Hidden subtrees are skipped whole, so only text a user could see is printed. Buttons and
     * edit fields are TextViews and count.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
