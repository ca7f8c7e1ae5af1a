/*
 * Draws freehand strokes from touch input and reports each stroke's start, moves and end to the
 * attached WebSocketManager. Without a manager, drawing still works locally.
 */
package com.welrotro.release.Function.WHITEBOARD

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/** 白板画布：画出手指的笔画，并把 start / move / end 通过 WebSocketManager 发出 */
class DrawingView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    var webSocketManager: WebSocketManager? = null
    var strokeColor = Color.BLACK
    var strokeSize = 8f

    /**
     * Each stroke keeps the Paint built at touch-down, so changing strokeColor or strokeSize
     * affects only later strokes.
     */
    private val strokes = mutableListOf<Pair<Path, Paint>>()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        strokes.forEach { (path, paint) -> canvas.drawPath(path, paint) }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = strokeColor
                    strokeWidth = strokeSize
                    style = Paint.Style.STROKE
                    strokeCap = Paint.Cap.ROUND
                    strokeJoin = Paint.Join.ROUND
                }
                strokes.add(Path().apply { moveTo(event.x, event.y) } to paint)
                webSocketManager?.sendStartMessage(event.x, event.y, strokeColor, strokeSize)
            }
            MotionEvent.ACTION_MOVE -> {
                // Only the event's current point is added. A move with no stroke yet changes
                // nothing locally but is still sent.
                strokes.lastOrNull()?.first?.lineTo(event.x, event.y)
                webSocketManager?.sendMoveMessage(event.x, event.y)
            }
            // Up and cancel only notify the connection; the path is already complete.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> webSocketManager?.sendEndMessage()
            else -> return false
        }
        // Only handled actions reach here and trigger a redraw; other actions return false
        // unconsumed.
        invalidate()
        return true
    }

    fun clear() {
        // Clearing is local only; WhiteboardActivity sends the clear message separately.
        strokes.clear()
        invalidate()
    }
}
