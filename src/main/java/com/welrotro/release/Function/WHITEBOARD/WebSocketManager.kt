/*
 * Sends whiteboard stroke events from the device to a server over a WebSocket on port 8080,
 * encoding each event as a JSON object with a "type" field. connect builds an OkHttp client and
 * opens the socket, and its listener callbacks set the shared volatile isConnected flag and pass
 * connection changes and errors to the ConnectionListener. The public send methods check that
 * flag, build the JSON and hand it to sendMessage, so events go out only between onOpen and a
 * close, failure or disconnect. Incoming text and binary messages are only logged. Call connect
 * before sending and disconnect when finished.
 */
package com.welrotro.release.Function.WHITEBOARD

import android.util.Log
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject

class WebSocketManager(
    private val serverIp: String,
    private val connectionListener: ConnectionListener
) {

    companion object {
        private const val TAG = "WebSocketManager"
    }

    private var webSocket: WebSocket? = null
    private var client: OkHttpClient? = null
    @Volatile
    private var isConnected = false
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    interface ConnectionListener {
        fun onConnected()
        fun onDisconnected()
        fun onError(error: String)
    }

    fun connect() {
        try {
            Log.d(TAG, "开始连接WebSocket: ws://$serverIp:8080")

            // A read timeout of 0 keeps the long-lived socket open while idle
            client = OkHttpClient.Builder()
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .connectTimeout(10, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build()

            val request = Request.Builder()
                .url("ws://$serverIp:8080")
                .addHeader("User-Agent", "WhiteboardApp/1.0")
                .addHeader("Connection", "Upgrade")
                .addHeader("Upgrade", "websocket")
                .addHeader("Sec-WebSocket-Version", "13")
                .build()

            // newWebSocket returns at once and connects in the background, so isConnected stays
            // false until onOpen and any send made right after connect is dropped.
            webSocket = client?.newWebSocket(request, object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    Log.d(TAG, "WebSocket连接已建立")
                    isConnected = true
                    connectionListener.onConnected()
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    Log.d(TAG, "收到消息: $text")
                }

                override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                    Log.d(TAG, "收到二进制消息")
                }

                // The flag is cleared as soon as closing starts, so no further sends are
                // attempted, but the listener hears of the disconnect only in onClosed.
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    Log.d(TAG, "连接正在关闭: $code $reason")
                    isConnected = false
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    Log.d(TAG, "连接已关闭: $code $reason")
                    isConnected = false
                    connectionListener.onDisconnected()
                }

                // Exception text is matched by substring, in order, to choose a hint. For example,
                // a message containing "Connection refused" yields the IP and port hint, and a
                // null message falls through to the generic text. Only onError is called here, not
                // onDisconnected.
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    Log.e(TAG, "WebSocket连接失败", t)
                    isConnected = false

                    val errorMessage = when {
                        t.message?.contains("Connection reset") == true ->
                            "连接被重置，请检查服务器是否运行"
                        t.message?.contains("Connection refused") == true ->
                            "连接被拒绝，请检查IP地址和端口"
                        t.message?.contains("timeout") == true ->
                            "连接超时，请检查网络"
                        else -> t.message ?: "未知连接错误"
                    }

                    connectionListener.onError(errorMessage)
                }
            })

        } catch (e: Exception) {
            Log.e(TAG, "创建WebSocket连接异常", e)
            connectionListener.onError("创建连接失败: ${e.message}")
        }
    }

    /**
     * The flag is cleared first so that later send calls return early. Then a normal close (code
     * 1000) is requested and the client's dispatcher executor is shut down. Because connect builds
     * a fresh client, connecting again does not reuse this one.
     */
    fun disconnect() {
        try {
            Log.d(TAG, "断开WebSocket连接")
            isConnected = false
            webSocket?.close(1000, "正常关闭")
            client?.dispatcher?.executorService?.shutdown()
            scope.cancel()
        } catch (e: Exception) {
            Log.e(TAG, "断开连接异常", e)
        }
    }

    /**
     * A stroke is one start, any number of move events and then end. Only start logs a warning
     * when disconnected; the other send methods return silently.
     */
    fun sendStartMessage(x: Float, y: Float, color: Int, size: Float) {
        if (!isConnected) {
            Log.w(TAG, "WebSocket未连接，无法发送消息")
            return
        }

        val message = JSONObject().apply {
            put("type", "start")
            put("x", x)
            put("y", y)
            put("color", colorToHex(color))
            put("size", size)
            put("isMobile", true)
        }

        sendMessage(message.toString())
    }

    fun sendMoveMessage(x: Float, y: Float) {
        if (!isConnected) return

        val message = JSONObject().apply {
            put("type", "move")
            put("x", x)
            put("y", y)
        }

        sendMessage(message.toString())
    }

    fun sendEndMessage() {
        if (!isConnected) return

        val message = JSONObject().apply {
            put("type", "end")
        }

        sendMessage(message.toString())
    }

    fun sendClearMessage() {
        if (!isConnected) return

        val message = JSONObject().apply {
            put("type", "clear")
        }

        sendMessage(message.toString())
    }

    /**
     * The flag is checked again here because a close or failure can clear it after the caller's
     * own check. send only queues the text, and false means the socket would not accept it, for
     * example while closing.
     */
    private fun sendMessage(message: String) {
        try {
            if (!isConnected) {
                Log.w(TAG, "WebSocket未连接，消息发送失败: $message")
                return
            }

            val success = webSocket?.send(message) ?: false
            if (!success) {
                Log.w(TAG, "消息发送失败: $message")
                connectionListener.onError("消息发送失败")
            } else {
                Log.d(TAG, "消息已发送: $message")
            }
        } catch (e: Exception) {
            Log.e(TAG, "发送消息异常", e)
            connectionListener.onError("发送消息失败: ${e.message}")
        }
    }

    // Drops the alpha channel and formats the color as #RRGGBB
    private fun colorToHex(color: Int): String {
        // For example, 0xFF3366CC masked with 0xFFFFFF gives 0x3366CC, which formats as "#3366CC".
        return String.format("#%06X", 0xFFFFFF and color)
    }
}
