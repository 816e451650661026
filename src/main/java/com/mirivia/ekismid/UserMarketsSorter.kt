/*
 * Function object that returns the ads as a new list sorted by UpdatedAtComparator, most recently
 * updated first.
 */
package com.mirivia.ekismid

import com.mirivia.ekismid.market.MarketAd

object UserMarketsSorter : (List<MarketAd>) -> List<MarketAd> {
    override fun invoke(markets: List<MarketAd>) : List<MarketAd> {
        return markets.sortByUpdatedAt()
    }

    private fun List<MarketAd>.sortByUpdatedAt() : List<MarketAd> {
        return sortedWith(UpdatedAtComparator())
    }
}
