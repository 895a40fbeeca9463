/*
 * Only renames CircleIndicator.setViewPager, which ties the dots to the given pager.
 */
package it.obvara.android.rmc.view

import android.content.Context
import android.util.AttributeSet
import androidx.viewpager.widget.ViewPager
import me.relex.circleindicator.CircleIndicator

/**
 * The dots of a gallery pager.
 */
class PagerIndicator(context: Context, attrs: AttributeSet?) : CircleIndicator(context, attrs) {
    fun attachToViewPager(pager: ViewPager) = setViewPager(pager)
}
