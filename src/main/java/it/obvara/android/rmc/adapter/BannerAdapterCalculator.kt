/*
 * Maps adapter positions for a list with banners woven in: the first banner sits at N, then one
 * banner follows every M items. With N=1 and M=3, positions 1, 5 and 9 are banners. bannersMap
 * records each banner index's load status.
 */
package it.obvara.android.rmc.adapter

import java.util.HashMap

class BannerAdapterCalculator(
    val N: Int = 1,
    val M: Int = 3,
    val enable: Boolean = true
) {
    enum class RequestStatus {
        None,
        Loaded,
        Loading,
    }

    val bannersMap: HashMap<Int, RequestStatus> = hashMapOf()

    fun adFailed(position: Int) = bannersMap.set(position, RequestStatus.None)
    fun adLoading(position: Int) = bannersMap.set(position, RequestStatus.Loading)
    fun adLoaded(position: Int) = bannersMap.set(position, RequestStatus.Loaded)

    /**
     * A missing entry counts as None, and Loading counts as having an ad.
     */
    fun hasAd(position: Int) = (bannersMap.get(position) ?: RequestStatus.None) != RequestStatus.None

    fun isBanner(position: Int): Boolean = when {
        enable && position >= N -> (position - N) % (M + 1) == 0
        else -> false
    }

    fun getBannerCountForOriginal(originalItemCount: Int): Int = when {
        // 7 originals: (7-1)/3 = 2, remainder 0, so 2 banners and 9 rows; the last row is never a
        // banner.
        enable && originalItemCount > N ->
            ((originalItemCount - N) / M) + if ((originalItemCount - N) % M != 0) 1 else 0
        else -> 0
    }

    fun getBannerCountBefore(position: Int): Int = when {
        // Counts the banner at position itself: position 5 gives 4/4+1 = 2, so
        // getOriginalItemPosition(6) = 6-2 = 4.
        enable && position >= N -> ((position - N) / (M + 1)) + 1
        else -> 0
    }

    fun getBannerItemPosition(position: Int): Int = when {
        enable -> (position - N) / (M + 1)
        else -> -1
    }

    fun getOriginalItemPosition(position: Int): Int = when {
        enable -> position - getBannerCountBefore(position)
        else -> position
    }
}
