/*
 * Shows a list of market filters as rows in a sectioned RecyclerView. Tapping a row hands that
 * filter to onRemoveFilter. setFilters swaps in the new list and diffs it against the old one, so
 * only rows that changed are updated. The adapter also supplies the divider drawables: the spacing
 * drawable between rows and the first/last drawable at both ends.
 */
package com.mirivia.ekismid.markets

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.mirivia.ekismid.R
import com.mirivia.ekismid.market.MarketFilter

class MarketFiltersAdapter(private val context: Context, private var filters: List<MarketFilter>, val onRemoveFilter: (MarketFilter) -> Unit): widget.recycler.divider.SectionedRecyclerAdapter<MarketFiltersAdapter.MarketFilterViewHolder>() {

    /**
     * lazy defers loading the drawables until first use instead of construction.
     */
    private val firstLastDrawable = lazy { ContextCompat.getDrawable(context, R.drawable.market_filter_first_last) }
    private val spacingDrawable = lazy { ContextCompat.getDrawable(context, R.drawable.market_filter_spacing_between) }

    /**
     * Delegating to the Lazy holders fetches each drawable on first read and then reuses it.
     * ContextCompat.getDrawable can return null, so both values are nullable.
     */
    val theFirstLastDrawable by firstLastDrawable
    val theSpacingDrawable by spacingDrawable

    /**
     * The position is ignored, so every gap shares one spacing drawable and both ends share the
     * first/last drawable.
     */
    override fun getDivider(position: Int): Drawable? = theSpacingDrawable
    override fun getFirstDivider(position: Int): Drawable? = theFirstLastDrawable
    override fun getLastDivider(position: Int): Drawable? = theFirstLastDrawable

    fun setFilters(filters: List<MarketFilter>) {
        // The list is swapped before dispatching, because dispatchUpdatesTo triggers rebinds that
        // read this.filters.
        val oldFilters = this.filters
        this.filters = filters
        DiffUtil.calculateDiff(MarketFilterDiffCallback(oldFilters, filters)).dispatchUpdatesTo(this)
    }

    override fun onBindViewHolder(holder: MarketFilterViewHolder, position: Int) {
        // RecyclerView only binds positions below getItemCount, so the index always falls within
        // filters.
        holder.bind(filters[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MarketFilterViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.viewholder_market_filter, parent, false)
        return MarketFilterViewHolder(v)
    }

    override fun getItemCount(): Int = filters.size

    inner class MarketFilterViewHolder constructor(v: View): RecyclerView.ViewHolder(v) {

        /**
         * The inflated layout's root must be a TextView, or this cast throws.
         */
        private val titleView: TextView = itemView as TextView

        fun bind(marketFilter: MarketFilter) {
            val context = itemView.context
            titleView.text = marketFilter.title(context)
            // The click captures the filter bound here; rebinding replaces the listener.
            titleView.setOnClickListener { onRemoveFilter(marketFilter) }
        }
    }
}
