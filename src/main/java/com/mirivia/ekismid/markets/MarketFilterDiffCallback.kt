/*
 * Tells DiffUtil how two market filter lists differ, so a RecyclerView adapter rebinds only
 * changed rows.
 */
package com.mirivia.ekismid.markets

import androidx.recyclerview.widget.DiffUtil
import com.mirivia.ekismid.market.MarketFilter

class MarketFilterDiffCallback(private val oldList: List<MarketFilter>, private val newList: List<MarketFilter>): DiffUtil.Callback() {
    // Filters of the same type count as the same item
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean = oldList[oldItemPosition]::class == newList[newItemPosition]::class
    /**
     * Uses MarketFilter equality, so a filter of the same type with different values is reported
     * as changed rather than moved.
     */
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean = oldList[oldItemPosition] == newList[newItemPosition]
    override fun getNewListSize(): Int = newList.size
    override fun getOldListSize(): Int = oldList.size
}
