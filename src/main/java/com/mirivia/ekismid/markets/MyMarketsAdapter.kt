/*
 * Shows a user's market ads as rows in a RecyclerView with a divider between rows. setItems swaps
 * in a new list and uses DiffUtil to dispatch only the changed rows rather than redrawing
 * everything. Each holder binds the title, the coloured state text and a rounded photo, and opens
 * the market screen for the ad's animal when tapped. Glide requests are cleared when a row is
 * recycled, so a reused image view cannot receive the previous ad's photo.
 */
package com.mirivia.ekismid.markets

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.mirivia.ekismid.R
import com.mirivia.ekismid.activities.BaseActivity
import com.mirivia.ekismid.market.MarketAd
import com.mirivia.ekismid.util.getAnimalPhotoRef
import com.mirivia.ekismid.utilities.FragmentNavigator
import com.mirivia.ekismid.utilities.ImageLoader
import com.bumptech.glide.Glide
import widget.recycler.divider.SectionedRecyclerAdapter

class MyMarketsAdapter(val activity: BaseActivity)
    : SectionedRecyclerAdapter<MyMarketsAdapter.MarketAdViewHolder>() {

    /**
     * Inner so that bind can reach the adapter's activity for its storage and for navigation.
     */
    inner class MarketAdViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        private val titleView: TextView = itemView.findViewById(R.id.textViewMarketAdTitle)
        private val stateView: TextView = itemView.findViewById(R.id.textViewMarketAdState)
        val imageView: ImageView = itemView.findViewById(R.id.imageViewMarketAd)

        fun bind(marketAd: MarketAd) {
            titleView.text = marketAd.title
            val state = marketAd.state
            // The pair's first value is the text colour and its second the shown text.
            val stateString = state.getStateString(itemView.context)
            stateView.text = stateString.second
            stateView.setTextColor(stateString.first)
            val photoRef = getAnimalPhotoRef(activity.storage, marketAd.animal.id, marketAd.animal.mainPhoto)
            ImageLoader.loadRoundedImage(photoRef, imageView)

            // The listener is replaced on every bind, so a recycled row always opens the animal it
            // currently shows.
            itemView.setOnClickListener {
                FragmentNavigator.showMarket(activity, marketAd.animal.id)
            }
        }
    }

    /**
     * Null until setItems is first called; null and an empty list both give zero rows.
     */
    private var items: List<MarketAd>? = null

    /**
     * Every position gets the same drawable; it is loaded lazily once, on the first divider
     * request.
     */
    override fun getDivider(position: Int) = separatorDrawable

    val separatorDrawable by lazy {
        ContextCompat.getDrawable(activity, R.drawable.market_separator)
    }

    override fun onBindViewHolder(holder: MarketAdViewHolder, position: Int) {
        // The !! cannot fail here, because RecyclerView binds only positions below getItemCount,
        // which is 0 while items is null.
        holder.bind(items!![position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MarketAdViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.viewholder_my_market_ad, parent, false)
        return MarketAdViewHolder(view)
    }

    override fun onViewRecycled(holder: MarketAdViewHolder) {
        super.onViewRecycled(holder)
        // Cancels or clears the Glide load tied to this view, so an image still arriving for the
        // old ad is not drawn into the reused row.
        Glide.with(activity).clear(holder.imageView)
    }

    /**
     * items is replaced before the diff is dispatched, so any binds triggered by dispatchUpdatesTo
     * read the new list; e.g. old [A, B] and new [B] gives one removal at position 0, and new null
     * removes every row.
     */
    fun setItems(newItems: List<MarketAd>?) {
        val oldItems = items
        items = newItems
        // Ads are matched by their animal id; contents are compared by equality
        DiffUtil.calculateDiff(object : DiffUtil.Callback() {

            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                // Safe from null because DiffUtil only asks about positions below the sizes
                // reported below, which are 0 for a null list.
                return oldItems!![oldItemPosition].animal.id == newItems!![newItemPosition].animal.id
            }

            override fun getOldListSize(): Int {
                return oldItems?.size ?: 0
            }

            override fun getNewListSize(): Int {
                return newItems?.size ?: 0
            }

            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                // Equal ads keep their row without a rebind; unequal ones with the same animal id
                // are rebound in place.
                return oldItems!![oldItemPosition] == newItems!![newItemPosition]
            }
        }).dispatchUpdatesTo(this)
    }

    override fun getItemCount(): Int {
        return items?.size ?: 0
    }
}
