package it.obvara.android.rmc.view

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * A list scrolled page by page (with a snap helper): the listeners hear (old page, new page) each
 * time it settles on another item.
 */
class PagerRecyclerView(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {
    private val pageListeners = mutableListOf<(Int, Int) -> Unit>()
    private var currentPage = 0

    fun addOnPageChangeListener(listener: (Int, Int) -> Unit) {
        pageListeners.add(listener)
    }

    override fun onScrollStateChanged(state: Int) {
        super.onScrollStateChanged(state)
        val page = (layoutManager as? LinearLayoutManager)?.findFirstCompletelyVisibleItemPosition() ?: NO_POSITION
        if (state == SCROLL_STATE_IDLE && page != NO_POSITION && page != currentPage) {
            pageListeners.forEach { it(currentPage, page) }
            currentPage = page
        }
    }
}
