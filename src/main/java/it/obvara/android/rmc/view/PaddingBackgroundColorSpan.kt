package it.obvara.android.rmc.view

import android.graphics.Canvas
import android.graphics.Paint
import android.text.style.LineBackgroundSpan
import androidx.annotation.ColorInt

/**
 * Paints the colour behind each line of the text, widened by padding pixels on either side.
 */
class PaddingBackgroundColorSpan(@ColorInt private val color: Int, private val padding: Int) : LineBackgroundSpan {
    override fun drawBackground(canvas: Canvas, paint: Paint, left: Int, right: Int, top: Int, baseline: Int, bottom: Int,
                                text: CharSequence, start: Int, end: Int, lineNumber: Int) {
        val textColor = paint.color
        paint.color = color
        canvas.drawRect(left - padding.toFloat(), top.toFloat(), left + paint.measureText(text, start, end) + padding, bottom.toFloat(), paint)
        paint.color = textColor
    }
}
