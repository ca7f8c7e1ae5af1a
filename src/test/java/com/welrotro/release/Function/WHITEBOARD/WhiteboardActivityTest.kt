package com.welrotro.release.Function.WHITEBOARD

import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import com.welrotro.release.R
import com.welrotro.release.StandIns
import com.welrotro.release.waitFor
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WhiteboardActivityTest {

    /**
     * JUnit builds a new test instance for every test, so each test gets its own resumed activity
     * and views.
     */
    private val controller = Robolectric.buildActivity(WhiteboardActivity::class.java).setup()
    private val page = controller.get()
    private val connectButton = page.findViewById<Button>(R.id.connectButton)

    private fun connect(ip: String) {
        page.findViewById<EditText>(R.id.serverIpInput).setText(ip)
        connectButton.performClick()
    }

    /**
     * Coordinates are relative to the drawing view, and both event times are zero.
     */
    private fun touch(action: Int, x: Float, y: Float) =
        page.findViewById<View>(R.id.drawingView).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

    /** The stand-in's board: {"clients": n, "strokes": [{"color", "size", "points"}]}. */
    private fun board() = JSONObject(URL("http://127.0.0.1:8080/status").readText())

    @Test
    fun connectDrawInColourAndSizeClearAndDisconnect() {
        // Only this test needs the server; the failure test relies on nothing listening at its
        // address.
        StandIns.ensure("stubs/whiteboard/server.py", 8080)
        connect("127.0.0.1")
        waitFor("connected") { connectButton.text == "断开" }
        assertEquals("已连接到 127.0.0.1", ShadowToast.getTextOfLatestToast())

        page.findViewById<View>(R.id.colorPreview).performClick()
        // Tapping the colour preview opens the latest AlertDialog, and item 1 is the colour sent
        // as "#FF0000".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1) // 红色
        // Setting progress fires the SeekBar listener, which updates the size label at once.
        page.findViewById<SeekBar>(R.id.sizePicker).progress = 20
        assertEquals("20", page.findViewById<TextView>(R.id.sizeValue).text.toString())
        // Down, move and up make a single stroke with two points, (10, 20) and (30, 40).
        touch(MotionEvent.ACTION_DOWN, 10f, 20f)
        touch(MotionEvent.ACTION_MOVE, 30f, 40f)
        touch(MotionEvent.ACTION_UP, 30f, 40f)

        fun lastStroke() = board().getJSONArray("strokes").let { if (it.length() == 0) null else it.getJSONObject(it.length() - 1) }
        // Waits for the last stroke on the server to have both points, since sending is
        // asynchronous.
        waitFor("the stroke on the stand-in's board") { lastStroke()?.getJSONArray("points")?.length() == 2 }
        val stroke = lastStroke()!!
        assertEquals("#FF0000", stroke.getString("color"))
        assertEquals(20.0, stroke.getDouble("size"), 0.0)
        assertEquals("[[10,20],[30,40]]", stroke.getJSONArray("points").toString())

        page.findViewById<Button>(R.id.clearButton).performClick()
        waitFor("the board emptied") { board().getJSONArray("strokes").length() == 0 }

        // The button text changes at once on disconnect, while the toast appears only once the
        // close completes.
        connectButton.performClick()
        assertEquals("连接", connectButton.text.toString())
        waitFor("the close answered") { ShadowToast.getTextOfLatestToast() == "已断开连接" }
        // Strokes drawn after disconnecting are not sent
        touch(MotionEvent.ACTION_DOWN, 1f, 1f)
        touch(MotionEvent.ACTION_UP, 1f, 1f)
        // Gives any stray send 300 ms to arrive before the board is checked for strokes.
        Thread.sleep(300)
        assertEquals(0, board().getJSONArray("strokes").length())
        controller.pause().stop().destroy()
    }

    @Test
    fun connectingWithNoServerShowsTheManagersError() {
        // The stand-in listens on 127.0.0.1 only: nothing answers on 127.0.0.2:8080
        connect("127.0.0.2")
        // The button is disabled while the attempt is in progress, and re-enabled after the error.
        assertFalse(connectButton.isEnabled)
        waitFor("the error") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Failed to connect to /127.0.0.2:8080", ShadowToast.getTextOfLatestToast())
        assertEquals("连接", connectButton.text.toString())
        assertTrue(connectButton.isEnabled)
        // Tears the activity down so its connection work does not carry into other tests.
        controller.pause().stop().destroy()
    }
}
