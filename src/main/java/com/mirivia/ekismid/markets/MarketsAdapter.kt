/*
 * Shows market ads as rows of a sectioned RecyclerView. Callers hand each new list to updateAds,
 * which swaps the backing list and lets DiffUtil dispatch row changes against the previous one.
 * Each view holder fills in the title, an optional translated title, the price or a to-discuss
 * label, the location and a rounded photo. It also wires the favorite icon and the row click to
 * the activity's user.
 */
package com.mirivia.ekismid.markets

import android.graphics.Color
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.mirivia.ekismid.MyApplication
import com.mirivia.ekismid.R
import com.mirivia.ekismid.activities.BaseActivity
import com.mirivia.ekismid.market.MarketAd
import com.mirivia.ekismid.util.convertSpToPx
import com.mirivia.ekismid.util.getAnimalPhotoRef
import com.mirivia.ekismid.utilities.FragmentNavigator
import com.bumptech.glide.Glide
import widget.recycler.divider.SectionedRecyclerAdapter

class MarketsAdapter(val activity: BaseActivity, val application: MyApplication)
    : SectionedRecyclerAdapter<MarketsAdapter.MarketAdViewHolder>() {

    /**
     * Loaded once, on the first divider request, and the same drawable is then returned for every
     * section.
     */
    val separatorDrawable by lazy {
        ContextCompat.getDrawable(activity, R.drawable.market_separator)
    }

    /**
     * Null until the first updateAds call, which keeps the item count at zero.
     */
    private var ads: List<MarketAd>? = null

    override fun getItemCount() = ads?.size ?: 0

    override fun getDivider(section: Int) = separatorDrawable

    /**
     * The !! relies on getItemCount returning zero while ads is null, so no position is bound
     * then.
     */
    override fun onBindViewHolder(holder: MarketAdViewHolder, position: Int) =
        holder.bind(ads!![position])

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        MarketAdViewHolder(LayoutInflater.from(parent.context)
            .inflate(R.layout.viewholder_market_ad, parent, false))

    override fun onViewRecycled(holder: MarketAdViewHolder) {
        super.onViewRecycled(holder)
        // Cancels any pending or shown image on the reused photo view so it does not flash a
        // previous ad's photo.
        Glide.with(activity).clear(holder.photoView)
    }

    fun updateAds(newAds: List<MarketAd>?) {
        val oldAds = ads

        // ads is assigned before dispatching because the dispatched inserts and changes make the
        // RecyclerView bind rows from the new list.
        ads = newAds
        // For example, old [A, B] and new [B, C], keyed by animal id, yield a removal for A and an
        // insertion for C.
        DiffUtil.calculateDiff(MarketAdDiffCallback(oldAds, newAds)).dispatchUpdatesTo(this)
    }

    inner class MarketAdViewHolder(view: View): RecyclerView.ViewHolder(view) {
        private val titleView = itemView.findViewById<TextView>(R.id.textViewMarketTitle)
        private val translatedTitleView = itemView.findViewById<TextView>(R.id.textViewMarketTitleTranslations)
        private val priceView = itemView.findViewById<TextView>(R.id.textViewMarketAdPrice)
        private val locationView = itemView.findViewById<TextView>(R.id.textViewMarketAdLocation)
        val photoView = itemView.findViewById<ImageView>(R.id.imageViewMarketAd)
        private val favoriteView = itemView.findViewById<ImageView>(R.id.imageViewMarketFavorite)

        fun bind(marketAd: MarketAd) {
            titleView.text = marketAd.title
            // The translation row is hidden when getLocaleTitle returns null, so a recycled row
            // never keeps a previous ad's translation.
            marketAd.getLocaleTitle()?.let {
                translatedTitleView.text = it
                translatedTitleView.visibility = View.VISIBLE
            }?:run {
                translatedTitleView.visibility = View.GONE
            }

            marketAd.price?.let {
                priceView.visibility = View.VISIBLE
                // The first span list gives 18sp black and the second gives 14sp translucent
                // black; getLocalePrice decides which parts of the price receive each.
                priceView.text = it.price.getLocalePrice(application.marketExchange, {
                    listOf(
                        AbsoluteSizeSpan(convertSpToPx(itemView.context, 18f)),
                        ForegroundColorSpan(Color.BLACK)
                    )
                },{
                    listOf(
                        AbsoluteSizeSpan(convertSpToPx(itemView.context, 14f)),
                        ForegroundColorSpan(ContextCompat.getColor(itemView.context, R.color.black_transparency_45))
                    )
                })
            }?:run {
                // An ad without a price still shows the price view, filled with the to-discuss
                // label.
                priceView.visibility = View.VISIBLE
                priceView.text = itemView.context.getString(R.string.market_price_to_discuss)
            }
            locationView.text = marketAd.location.fullAddress
            getAnimalPhotoRef(activity.storage, marketAd.animal.id, marketAd.animal.mainPhoto).let {
                com.mirivia.ekismid.utilities.ImageLoader.loadRoundedImage(it, photoView)
            }

            // Tints the favorite icon when the current user follows this ad
            marketAd.followers?.find { it == activity.userKey}.let {
                // Rose when userKey is in followers; white when it is absent or followers is null.
                favoriteView.setColorFilter( if(it != null) activity.roseColor else Color.WHITE)
            }

            favoriteView.setOnClickListener {
                // followers is checked at click time; this listener never changes the icon tint
                // itself.
                if (marketAd.followers?.find { it == activity.userKey } != null) {
                    marketAd.removeFromMyFavorites(activity.userKey)
                } else {
                    marketAd.addToMyFavorites(activity.userKey)
                }
            }

            itemView.setOnClickListener {
                FragmentNavigator.showMarket(activity, marketAd.animal.id)
            }

        }
    }
}
