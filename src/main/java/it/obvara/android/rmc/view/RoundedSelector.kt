/*
 * Shows a horizontal, snapping list of string items in which one item is highlighted as selected.
 * RoundedItemsAdapter holds the strings and the selected index. Clicking a row sets that index,
 * which rebinds the old and new rows and then calls both listeners. In equally spaced mode each
 * row gets an equal share of the list's measured width. The view type follows the item count, so
 * rows sized for another count are not recycled.
 */
package it.obvara.android.rmc.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.github.rubensousa.gravitysnaphelper.GravitySnapHelper

import it.obvara.android.rmc.R

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_selector.view.*

class RoundedSelector @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RecyclerView(context, attrs, defStyleAttr) {
    init {
        layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        // Snaps scrolling so the item nearest the start edge lines up with it.
        GravitySnapHelper(Gravity.START).attachToRecyclerView(this)
    }

    class RoundedItemsAdapter(
        equallySpaced: Boolean,
        val backgroundDrawable: Int,
        val onSelectedItemListener: (pos: Int) -> Unit,
        val onSelectedClickListener: (pos: Int) -> Unit
    ) : RecyclerView.Adapter<RoundedItemsAdapter.ItemHolder>() {

        /**
         * Null counts as an empty list, and any assignment redraws every row.
         */
        var values: List<String>? = null
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        /**
         * The old row is notified before the field changes so it loses its highlight; for example,
         * going from 1 to 3 rebinds rows 1 and 3. The listener fires on every assignment, even
         * when the index is the same.
         */
        var selectedItem: Int = 0
            set(value) {
                notifyItemChanged(field)
                field = value
                notifyItemChanged(field)
                onSelectedItemListener(value)
            }

        var equallySpaced: Boolean = equallySpaced
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        override fun getItemCount() = if (values == null) 0 else values!!.size

        /**
         * Equally spaced items are as wide as their count allows, so holders made for another
         * count, or for the other mode, are not reused.
         */
        override fun getItemViewType(position: Int) = if (equallySpaced) itemCount else 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_selector, parent, false)
            if (equallySpaced) {
                // split the parent's width evenly among all items
                view.layoutParams = RecyclerView.LayoutParams(parent.measuredWidth / itemCount,
                        RecyclerView.LayoutParams.WRAP_CONTENT)
            }
            return ItemHolder(view, backgroundDrawable)
        }

        override fun onBindViewHolder(holder: ItemHolder, position: Int) {
            val item = values!![position]
            val isSelected = selectedItem == position
            // Selection is set first, so onSelectedItemListener runs before
            // onSelectedClickListener.
            holder.bind(item, isSelected, View.OnClickListener {
                selectedItem = position
                onSelectedClickListener(position)
            })
        }

        class ItemHolder(override val containerView: View, val backgroundDrawable: Int)
            : RecyclerView.ViewHolder(containerView), LayoutContainer {

            /**
             * Both branches set the text color and the background, because recycled holders keep
             * whatever the last bind gave them.
             */
            fun bind(item: String, isSelected: Boolean, clickListener: View.OnClickListener) {
                containerView.textValue.text = item
                if (isSelected) {
                    containerView.textValue.setBackgroundResource(backgroundDrawable)
                    containerView.textValue.setTextColor(containerView.context.resources.getColor(R.color.white))
                } else {
                    containerView.textValue.setTextColor(containerView.context.resources.getColor(R.color.warm_grey))
                    // remove the background
                    containerView.textValue.background = null
                }
                containerView.textValue.setOnClickListener(clickListener)
            }
        }
    }


}
