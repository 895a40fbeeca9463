/*
 * Adapts a subclass's list into a RecyclerView list with banner rows woven in, using helper for
 * the position arithmetic. The subclass implements the original hooks in terms of its own item
 * indexes, and this class translates adapter positions before calling them. Banner rows use layout
 * as both their view type and their inflated resource, and each banner index is loaded again only
 * after a failure or when its holder last showed another banner.
 */
package it.obvara.android.rmc.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import it.mediaset.radiomodule.application.RadioApplication
import it.mediaset.radiomodule.firebase.AdUnitKey

abstract class BannerAdapterWrapper<T : RecyclerView.ViewHolder>(
    private val app: RadioApplication,
    val layout: Int,
    firstBannerPosition: Int = 1,
    bannerInterval: Int = 3,
    enable: Boolean = true
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Passed with every banner request and read at bind time, so a change affects only later
     * loads.
     */
    var pageUrl: String? = null
    val helper = BannerAdapterCalculator(firstBannerPosition, bannerInterval, enable)

    abstract fun onOriginalBindViewHolder(holder: T, position: Int)
    abstract fun onOriginalCreateViewHolder(parent: ViewGroup, viewType: Int): T
    abstract fun getOriginalItemCount(): Int

    abstract fun getOriginalItemId(position: Int): Long
    abstract fun getOriginalItemViewType(position: Int): Int
    /**
     * Returns the number of banners that count original items get, the same figure getItemCount
     * adds.
     */
    fun countBannerBeforeOriginal(count: Int): Int = helper.getBannerCountForOriginal(count)

    /**
     * Any view type equal to layout gets a banner holder, so the subclass's own view types must
     * differ from it.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = when (viewType) {
        layout -> onBannerCreateViewHolder(parent, viewType)
        else -> onOriginalCreateViewHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when {
            // Banner rows get their banner index and other rows their original index. The casts
            // throw if a holder of the wrong kind is bound.
            helper.isBanner(position) -> onBannerBindViewHolder(
                holder = holder as BannerHolder,
                position = helper.getBannerItemPosition(position)
            )
            else -> onOriginalBindViewHolder(
                holder = holder as T,
                position = helper.getOriginalItemPosition(position)
            )
        }
    }

    override fun getItemCount(): Int {
        // For example, with the default spacing, 7 originals give 7 + 2 = 9 rows.
        getOriginalItemCount().let { originalItemCount ->
            return originalItemCount + helper.getBannerCountForOriginal(originalItemCount)
        }
    }

    override fun getItemViewType(position: Int): Int = when {
        helper.isBanner(position) -> getBannerItemViewType(helper.getBannerItemPosition(position))
        else -> getOriginalItemViewType(helper.getOriginalItemPosition(position))
    }

    fun onBannerCreateViewHolder(parent: ViewGroup, viewType: Int): BannerHolder {
        // viewType is the layout resource id here, because getBannerItemViewType returns layout.
        val view = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        return BannerHolder(view)
    }

    fun onBannerBindViewHolder(holder: BannerHolder, position: Int) {
        when {
            // Marked Loading before the request so rebinding during a load starts no second one. A
            // failure resets it to None so the next bind retries. A holder that shows another
            // banner, or none, loads this one.
            !helper.hasAd(position) || holder.banner != position -> {
                holder.banner = position
                helper.adLoading(position)
                // The listener records the outcome under the banner index taken when the load
                // started, even if the holder is rebound before the result arrives.
                holder.loadAd(AdUnitKey.other, pageUrl, object : AdListener() {
                    override fun onAdFailedToLoad(error: LoadAdError) {
                        helper.adFailed(position)
                    }

                    override fun onAdLoaded() {
                        helper.adLoaded(position)
                    }
                })
            }
        }
    }

    fun getBannerItemViewType(position: Int): Int = layout

    /**
     * Returning true asks RecyclerView to recycle a banner holder even when it has transient
     * state; other holders get the default handling.
     */
    override fun onFailedToRecycleView(holder: RecyclerView.ViewHolder): Boolean {
        return when {
            holder.itemViewType == layout -> true
            else -> super.onFailedToRecycleView(holder)
        }
    }

}
