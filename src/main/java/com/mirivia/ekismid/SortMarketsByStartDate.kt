/*
 * Orders market ads by publication start time with a comparator and returns a new sorted list.
 */
package com.mirivia.ekismid

import com.mirivia.ekismid.market.MarketAd
import com.mirivia.ekismid.market.MarketState

object SortMarketsByStartDate {
    fun sort(markets: List<MarketAd>): List<MarketAd> {
        return markets.sortedWith(StartDateComparator())
    }

    // Most recently started publication first
    class StartDateComparator : Comparator<MarketAd> {
        override fun compare(left: MarketAd, right: MarketAd): Int {
            // Every ad must be in PublishedState; any other state makes the cast throw
            // ClassCastException.
            val rightPublished = right.state as MarketState.PublishedState
            val leftPublished = left.state as MarketState.PublishedState
            // right is passed before left to reverse the order: with left at 5 and right at 3,
            // compareValues(3, 5) is negative, so left, the later start, comes first.
            return compareValues(rightPublished.startedAt, leftPublished.startedAt)
        }
    }
}
