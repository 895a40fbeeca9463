package it.obvara.android.rmc.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

/**
 * Takes percentX of its parent's width (a list row that leaves the next one in sight).
 */
class PercentContainer(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    var percentX = 1f
        set(value) {
            field = value
            requestLayout()
        }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val parentWidth = (parent as? View)?.width ?: 0
        super.onMeasure(if (parentWidth > 0) MeasureSpec.makeMeasureSpec((parentWidth * percentX).toInt(), MeasureSpec.EXACTLY) else widthMeasureSpec, heightMeasureSpec)
    }
}
