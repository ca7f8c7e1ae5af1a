/*
 * Draws a red, 4-pixel, anti-aliased rectangle outline and reports an index through a callback
 * when the view is touched. setFrameRect stores the rectangle as left, top, width and height and
 * requests a redraw, and onDraw draws nothing until it has run. A touch delivers something only
 * after setQrCodeIndex has stored a non-negative index and a listener is set.
 */
package com.welrotro.release.Function.TEXTRECOGNITION

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.view.MotionEvent
import android.view.View

/**
 * 自定义View用于绘制二维码的框
 */
class QrCodeFrameView(context: Context) : View(context) {
    private var frameRect: Rect? = null
    private val paint = Paint()
    /**
     * A value of -1 means no index is set, and touches then fire no callback.
     */
    private var qrCodeIndex = -1
    private var onQrCodeClickListener: ((Int) -> Unit)? = null

    init {
        paint.color = Color.RED
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 4f
        paint.isAntiAlias = true
    }

    fun setFrameRect(left: Int, top: Int, width: Int, height: Int) {
        frameRect = Rect(left, top, left + width, top + height)
        invalidate()
    }

    fun setQrCodeIndex(index: Int) {
        qrCodeIndex = index
    }

    fun setOnQrCodeClickListener(listener: (Int) -> Unit) {
        onQrCodeClickListener = listener
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        frameRect?.let {
            canvas.drawRect(it, paint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                if (qrCodeIndex >= 0) {
                    onQrCodeClickListener?.invoke(qrCodeIndex)
                }
                // Returning true consumes the press anywhere in the view, not just inside the
                // frame, even when no callback fires.
                true
            }
            else -> super.onTouchEvent(event)
        }
    }
}
