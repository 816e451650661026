/*
 * Compares two market ad lists for DiffUtil: a null list counts as empty, and rows match by animal
 * id.
 */
package com.mirivia.ekismid.markets

import androidx.recyclerview.widget.DiffUtil
import com.mirivia.ekismid.market.MarketAd

class MarketAdDiffCallback(
    private val oldList: List<MarketAd>?,
    private val newList: List<MarketAd>?
) : DiffUtil.Callback() {
    override fun getNewListSize() = newList?.size ?: 0

    override fun getOldListSize() = oldList?.size ?: 0

    /**
     * The !! is only reached when both sizes are nonzero, so neither list is null here.
     */
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) =
        oldList!![oldItemPosition] == newList!![newItemPosition]

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int) =
        oldList!![oldItemPosition].animal.id == newList!![newItemPosition].animal.id
}
