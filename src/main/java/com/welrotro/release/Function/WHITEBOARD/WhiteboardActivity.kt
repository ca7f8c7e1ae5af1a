/*
 * Connects to a whiteboard server by IP and lets the user draw on a DrawingView that mirrors
 * strokes over that connection, choose a color and width, and clear the board. Each connect
 * creates a new WebSocketManager and attaches it to the drawing view. The listener callbacks
 * arrive off the main thread and switch back to update the connected flag and the button,
 * re-enabling it after a connection attempt.
 */
package com.welrotro.release.Function.WHITEBOARD

import android.app.AlertDialog
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.welrotro.release.R

/** 共享白板：输入服务器IP连接，手指作画，选颜色和粗细，清空 */
class WhiteboardActivity : AppCompatActivity(), WebSocketManager.ConnectionListener {

    /**
     * colors and colorNames are parallel arrays; the dialog's chosen position indexes both.
     */
    private val colors = intArrayOf(Color.BLACK, Color.RED, Color.BLUE, Color.GREEN)
    private val colorNames = arrayOf("黑色", "红色", "蓝色", "绿色")

    private lateinit var serverIpInput: EditText
    private lateinit var connectButton: Button
    private lateinit var drawingView: DrawingView
    private lateinit var colorPreview: View
    private lateinit var sizeValue: TextView

    private var webSocketManager: WebSocketManager? = null
    /**
     * Set only in onConnected and cleared by showDisconnected. It decides whether the button
     * connects or disconnects.
     */
    private var connected = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_websocket)

        serverIpInput = findViewById(R.id.serverIpInput)
        connectButton = findViewById(R.id.connectButton)
        drawingView = findViewById(R.id.drawingView)
        colorPreview = findViewById(R.id.colorPreview)
        sizeValue = findViewById(R.id.sizeValue)

        connectButton.setOnClickListener {
            if (connected) {
                // The button is reset here directly rather than waiting for onDisconnected.
                webSocketManager?.disconnect()
                showDisconnected()
            } else {
                // The button stays disabled until a listener callback reports the outcome, so a
                // second tap cannot start another attempt.
                connectButton.isEnabled = false
                // Each connect builds a fresh manager from the trimmed IP text, replacing the
                // previous one on both the activity and the drawing view.
                webSocketManager = WebSocketManager(serverIpInput.text.toString().trim(), this).also {
                    drawingView.webSocketManager = it
                    it.connect()
                }
            }
        }

        colorPreview.setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle(R.string.whiteboard_color)
                .setItems(colorNames) { _, which ->
                    drawingView.strokeColor = colors[which]
                    colorPreview.setBackgroundColor(colors[which])
                }
                .show()
        }

        findViewById<SeekBar>(R.id.sizePicker).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Progress 0 becomes width 1.
                val size = progress.coerceAtLeast(1)
                drawingView.strokeSize = size.toFloat()
                sizeValue.text = size.toString()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })

        findViewById<Button>(R.id.clearButton).setOnClickListener {
            drawingView.clear()
            // The local board is cleared even when not connected; the message is sent only if a
            // manager exists.
            webSocketManager?.sendClearMessage()
        }
    }

    // 监听器回调在 OkHttp 的后台线程上，界面更新切回主线程
    override fun onConnected() = runOnUiThread {
        connected = true
        connectButton.isEnabled = true
        connectButton.text = "断开"
        Toast.makeText(this, "已连接到 ${serverIpInput.text}", Toast.LENGTH_SHORT).show()
    }

    override fun onDisconnected() = runOnUiThread {
        showDisconnected()
        Toast.makeText(this, "已断开连接", Toast.LENGTH_SHORT).show()
    }

    override fun onError(error: String) = runOnUiThread {
        showDisconnected()
        Toast.makeText(this, error, Toast.LENGTH_LONG).show()
    }

    private fun showDisconnected() {
        connected = false
        connectButton.isEnabled = true
        connectButton.setText(R.string.whiteboard_btn1)
    }

    override fun onDestroy() {
        // The connection is asked to close when the activity is destroyed.
        webSocketManager?.disconnect()
        super.onDestroy()
    }
}
